/*
 * Shows seven common questions whose answers open and close when tapped. initView looks up each
 * question row, answer text and arrow icon, and sets the activity as the click listener for the
 * rows. onClick maps the tapped row id to the answer and icon with the same number, and showAnswer
 * flips them. Each answer's starting state comes from the layout.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;

/**
 * 个人中心-常见问题
 */
public class NormalProblemActivity extends BaseActivity {

    // 问题的答案
    private TextView answer1, answer2, answer3, answer4, answer5, answer6, answer7;
    // 问题答案的显示关闭标示图片
    private ImageView image1, image2, image3, image4, image5, image6, image7;
    // 点击显示答案按钮
    private RelativeLayout question1, question2, question3, question4, question5, question6, question7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_normal_problem_layout);
        showTop("常见问题");
        // initView fills every field that onClick and showAnswer use.
        initView();
    }

    /**
     * 开始
     */
    @Override
    protected void onResume() {
        super.onResume();
        // StatService page tracking starts here and stops in onPause.
        StatService.onResume(this);
    }

    /**
     * 暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each question id is paired with the answer and icon of the same number. The ifs are
        // independent, but a view has only one id, so at most one toggle runs per tap.
        if (v.getId() == R.id.question_1) {
            showAnswer(answer1, image1);
        }
        if (v.getId() == R.id.question_2) {
            showAnswer(answer2, image2);
        }
        if (v.getId() == R.id.question_3) {
            showAnswer(answer3, image3);
        }
        if (v.getId() == R.id.question_4) {
            showAnswer(answer4, image4);
        }
        if (v.getId() == R.id.question_5) {
            showAnswer(answer5, image5);
        }
        if (v.getId() == R.id.question_6) {
            showAnswer(answer6, image6);
        }
        if (v.getId() == R.id.question_7) {
            showAnswer(answer7, image7);
        }
    }

    /**
     * 显示或隐藏问题的答案
     * 
     * @param tv 答案
     * @param imageView 显示关闭标示图片
     */
    private void showAnswer(TextView tv, ImageView imageView) {
        // Only GONE counts as closed. GONE opens the answer with an up arrow, while VISIBLE or
        // INVISIBLE closes it to GONE with a down arrow, so each tap flips the state.
        if (tv.getVisibility() == View.GONE) {
            tv.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.arrow_up);
        } else {
            tv.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.arrow_down);
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {

        // Only the seven question rows get the listener; the answers and icons get none here.
        question1 = (RelativeLayout) findViewById(R.id.question_1);
        question1.setOnClickListener(this);

        question2 = (RelativeLayout) findViewById(R.id.question_2);
        question2.setOnClickListener(this);

        question3 = (RelativeLayout) findViewById(R.id.question_3);
        question3.setOnClickListener(this);

        question4 = (RelativeLayout) findViewById(R.id.question_4);
        question4.setOnClickListener(this);

        question5 = (RelativeLayout) findViewById(R.id.question_5);
        question5.setOnClickListener(this);

        question6 = (RelativeLayout) findViewById(R.id.question_6);
        question6.setOnClickListener(this);

        question7 = (RelativeLayout) findViewById(R.id.question_7);
        question7.setOnClickListener(this);

        // Answers and icons must exist in the layout under these ids, because showAnswer calls
        // them without a null check.
        answer1 = (TextView) findViewById(R.id.answer_1);
        answer2 = (TextView) findViewById(R.id.answer_2);
        answer3 = (TextView) findViewById(R.id.answer_3);
        answer4 = (TextView) findViewById(R.id.answer_4);
        answer5 = (TextView) findViewById(R.id.answer_5);
        answer6 = (TextView) findViewById(R.id.answer_6);
        answer7 = (TextView) findViewById(R.id.answer_7);

        image1 = (ImageView) findViewById(R.id.image1);
        image2 = (ImageView) findViewById(R.id.image2);
        image3 = (ImageView) findViewById(R.id.image3);
        image4 = (ImageView) findViewById(R.id.image4);
        image5 = (ImageView) findViewById(R.id.image5);
        image6 = (ImageView) findViewById(R.id.image6);
        image7 = (ImageView) findViewById(R.id.image7);
    }
}
