/*
 * Callback interface that receives a distance result as a double.
 */
package com.raltedor.powpicker.logic;

public interface DistanceListener{
    public void onDistanceResult(double distance);
}
