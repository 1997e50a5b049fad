/*
 * Presents six price choices for a line, built from the "zxcoin" amount in the starting intent,
 * and returns the one the user picks. onCreate builds the price array, preselects the entry equal
 * to the "lineCost" extra, then wires the views. Each row or radio-image click stores its index in
 * selectedId and redraws the radio images. The confirm button sends zxcoin[selectedId] back with
 * result code 11. The price array, selectedId and the ordered imageViews list are all indexed 0 to
 * 5 and must stay in step.
 */
package com.raltedor.powpicker.activity.line;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LineRequirementActivity extends BaseActivity{

	private TextView textView1,textView2,textView3,textView4,textView5,textView6;
	private RelativeLayout rl1,rl2,rl3,rl4,rl5,rl6;
	private ImageView imageView1,imageView2,imageView3,
		imageView4,imageView5,imageView6;
	/**
	 * Six candidate prices from calculate; entry i is shown in the i-th row.
	 */
	private double zxcoin[] = new double[6];
	private double chosenCost = 0;
	private TextView top_confirm_btn;
	
	ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	
	/**
	 * Index 0..5 into both zxcoin and imageViews.
	 */
	private int selectedId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_line_requirement);
		// =====标题设置======================
		showTop("线路价格");
		// =====标题设置======================
		zxcoin = calculate(getIntent().getDoubleExtra("zxcoin", 0));
		chosenCost = getIntent().getDoubleExtra("lineCost", 0);
		// Exact double comparison. If no price matches, index 0 stays selected, and if several
		// match the last one wins. For example, a zero "zxcoin" makes all six prices 0, so a
		// default lineCost of 0 selects index 5.
		for(int i=0;i<6;i++) {
			if (chosenCost == zxcoin[i]) selectedId = i;
		}
		// initView must run before setImage, which reads the imageViews list filled there.
		initView();
		
		setImage(selectedId);
	}
	
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the analytics library can time this page.
		StatService.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	public void onClick(View v)
	{
	    // The base class sees every click first. The cases below then handle this screen's ids,
	    // with each row and its radio image mapping to the same index.
	    super.onClick(v);
		switch (v.getId()) {
		case R.id.line_requirement_rl1:
		case R.id.line_requirement_button1:
			selectedId = 0;
			setImage(selectedId);
			break;
		case R.id.line_requirement_rl2:
		case R.id.line_requirement_button2:
			selectedId = 1;
			setImage(selectedId);
			break;
		case R.id.line_requirement_rl3:
		case R.id.line_requirement_button3:
			selectedId = 2;
			setImage(selectedId);
			break;
		case R.id.line_requirement_rl4:
		case R.id.line_requirement_button4:
			selectedId = 3;
			setImage(selectedId);
			break;
		case R.id.line_requirement_rl5:
		case R.id.line_requirement_button5:
			selectedId = 4;
			setImage(selectedId);
			break;
		case R.id.line_requirement_rl6:
		case R.id.line_requirement_button6:
			selectedId = 5;
			setImage(selectedId);
			break;
		case R.id.top_confirm_btn:
			Intent intent =new Intent(LineRequirementActivity.this,PublicLineActivity.class);
			intent.putExtra("zxcoin", zxcoin[selectedId]);
			// The price itself, not its index, is returned under the key "zxcoin".
			setResult(11, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	
	private void initView() {
		
		this.textView1 = (TextView) findViewById(R.id.line_requirement_text1);
		this.textView2 = (TextView) findViewById(R.id.line_requirement_text2);
		this.textView3 = (TextView) findViewById(R.id.line_requirement_text3);
		this.textView4 = (TextView) findViewById(R.id.line_requirement_text4);
		this.textView5 = (TextView) findViewById(R.id.line_requirement_text5);
		this.textView6 = (TextView) findViewById(R.id.line_requirement_text6);
		
		this.imageView1 = (ImageView) findViewById(R.id.line_requirement_button1);
		this.imageView2 = (ImageView) findViewById(R.id.line_requirement_button2);
		this.imageView3 = (ImageView) findViewById(R.id.line_requirement_button3);
		this.imageView4 = (ImageView) findViewById(R.id.line_requirement_button4);
		this.imageView5 = (ImageView) findViewById(R.id.line_requirement_button5);
		this.imageView6 = (ImageView) findViewById(R.id.line_requirement_button6);
		
		this.rl1 = (RelativeLayout) findViewById(R.id.line_requirement_rl1);
		this.rl2 = (RelativeLayout) findViewById(R.id.line_requirement_rl2);
		this.rl3 = (RelativeLayout) findViewById(R.id.line_requirement_rl3);
		this.rl4 = (RelativeLayout) findViewById(R.id.line_requirement_rl4);
		this.rl5 = (RelativeLayout) findViewById(R.id.line_requirement_rl5);
		this.rl6 = (RelativeLayout) findViewById(R.id.line_requirement_rl6);
		
		this.top_confirm_btn = (TextView)findViewById(R.id.top_confirm_btn);
		top_confirm_btn.setVisibility(View.VISIBLE);
		top_confirm_btn.setOnClickListener(this);
		// Concatenating a double always shows a decimal part, e.g. 8 is shown as "8.0元".
		this.textView1.setText(zxcoin[0] + "元");
		this.textView2.setText(zxcoin[1] + "元");
		this.textView3.setText(zxcoin[2] + "元");
		this.textView4.setText(zxcoin[3] + "元");
		this.textView5.setText(zxcoin[4] + "元");
		this.textView6.setText(zxcoin[5] + "元");
		
		this.imageView1.setOnClickListener(this);
		this.imageView2.setOnClickListener(this);
		this.imageView3.setOnClickListener(this);
		this.imageView4.setOnClickListener(this);
		this.imageView5.setOnClickListener(this);
		this.imageView6.setOnClickListener(this);
		
		this.rl1.setOnClickListener(this);
		this.rl2.setOnClickListener(this);
		this.rl3.setOnClickListener(this);
		this.rl4.setOnClickListener(this);
		this.rl5.setOnClickListener(this);
		this.rl6.setOnClickListener(this);
		
		// Order must match the price indices, because setImage looks images up by position.
		this.imageViews.add(imageView1);
		this.imageViews.add(imageView2);
		this.imageViews.add(imageView3);
		this.imageViews.add(imageView4);
		this.imageViews.add(imageView5);
		this.imageViews.add(imageView6);
	}
	
	/**
	 * Index 0 is always 0, and index 3 is needCost without rounding. For needCost 10, index 2 is
	 * 8.0 and index 1 is 8.0 × 0.8 rounded to 6.4. Index 4 is 12.0 and index 5 is 12.0 × 1.2
	 * rounded to 14.4. The result is [0, 6.4, 8.0, 10, 12.0, 14.4].
	 */
	private double[] calculate(double needCost) {
		double[] number = new double[6];
		
		// each step scales the previously rounded neighbour by 0.8 or 1.2
		number[0] = 0;
		number[3] = needCost;
		// The BigDecimal is built from the double product and rounded half-up to one decimal
		// place.
		number[2] = new BigDecimal(needCost * 0.8)
				.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		number[1] = new BigDecimal(number[2] * 0.8)
				.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		number[4] = new BigDecimal(needCost * 1.2)
				.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		number[5] = new BigDecimal(number[4] * 1.2)
				.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

		
		
		return number;
		
	}
	
	private void setImage(int id) {
		
		// Checks the image at id and unchecks the other five; an id outside 0..5 leaves all six
		// unchecked.
		for(int i=0;i<6;i++) {
			if (i==id) {
				imageViews.get(i).setImageResource(R.drawable.button_checked);
			}
			else imageViews.get(i).setImageResource(R.drawable.button_unchecked);
		}
		
	}

	
}
