/*
 * Accepts an 11-character string whose first two characters are 13, 14, 15, 17 or 18; null or any
 * other length gives false.
 */
package com.raltedor.powpicker.util;

public class UtilPhoneNumb {
	public static boolean checkPhoneNumber(String phoneNum){
		 boolean result=false;
		 if(phoneNum != null){
				if(phoneNum.length() == 11){
					// Only this two-character prefix is compared; the other nine characters are
					// not examined.
					String phone = phoneNum.substring(0, 2);	
					String[] check={"13","15","14","17","18"};
					 
					for(int i=0;i<check.length;i++){
						if(phone.equals(check[i])){
						    result=true;		
						}
					}
				}
			}
		return result;
	}
	 
}
