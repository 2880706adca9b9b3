/*
 * Builds a two-button dialog from an inflated layout whose views are cached in the constructor.
 * Callers set the title, content and button texts through the setters before the dialog is first
 * shown, because onCreate reads those texts once to hide empty views and size the content area.
 * All sizes are multiplied by a scale factor k that is read from shared preferences.
 */
package com.example.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.panicbutton.R;
import com.example.manage.MySharedPreferences;

public class MyDialog extends Dialog{
	Context context;
	RelativeLayout relative_area;
	TextView tv_title;
	TextView tv_content;
	Button btn_left;
	Button btn_right;
	float k;
	View view;
	View line_vertical;
	public MyDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context=context;
		view=LayoutInflater.from(context).inflate(R.layout.dialog_my, null);
		relative_area=(RelativeLayout)view.findViewById(R.id.relative_area);
		tv_title=(TextView)view.findViewById(R.id.text_title);
		tv_content=(TextView)view.findViewById(R.id.text_content);
		btn_left=(Button)view.findViewById(R.id.btn_mydialog_left);
		btn_right=(Button)view.findViewById(R.id.btn_mydialog_right);
		line_vertical=view.findViewById(R.id.line_vertical);
		// k is read only once here, so a later change in preferences does not affect a dialog that
		// already exists.
		k=MySharedPreferences.getInstance(context).getK();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		if(btn_right.getText()==null||btn_right.getText().equals("")){
			//右边按钮为空，隐藏按钮和分隔线
			btn_right.setVisibility(View.GONE);
			line_vertical.setVisibility(View.GONE);
		}
		//按文字长度估算行数，计算对话框高度
		int width=0;
		if(context.getResources().getConfiguration().locale.getCountry().equals("CN")){
			//中文
			width=25;
		}
		else{
			//英文
			width=36;
		}
		// Integer division rounds down. In the CN case, a 12-character title gives 12/20=0 and 60
		// characters of content give 60/25=2, so lines=2.
		int lines=tv_title.getText().toString().length()/(width-5)+tv_content.getText().toString().length()/width;
		// Height is 25 per estimated line plus 120 for the fixed parts, scaled by k. With lines=3 and
		// k=1.5 this gives (75+120)*1.5 = 292.
		int height=(int)((lines*(20+5)+120)*k);
		// When the content equals this exact string, it is shown bold at size 18 and the area
		// shrinks by 15 scaled units; the next check does the same for a second string.
		if("service@vendor.example".equals(tv_content.getText().toString())){
			tv_content.getPaint().setFakeBoldText(true);
			tv_content.setTextSize(18);
			height-=k*15;
		}
		if(tv_content.getText().toString().equals("www.vendor.example")){
			tv_content.getPaint().setFakeBoldText(true);
			tv_content.setTextSize(18);
			height-=k*15;
		}
		// The width is fixed at 250 scaled by k; only the height depends on the text.
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams((int)(250*k),height);
		relative_area.setLayoutParams(param);
		tv_title.getPaint().setFakeBoldText(true);
		if(tv_title.getText().toString()==null||tv_title.getText().toString().equals("")){
			//无标题，隐藏标题
			tv_title.setVisibility(View.GONE);
		}
		if(tv_content.getText().toString()==null||tv_content.getText().toString().equals("")){
			//无内容，隐藏内容
			tv_content.setVisibility(View.GONE);
		}
		// The view is attached only after all visibility and size changes, so its first layout
		// already uses them.
		setContentView(view);
	}
	@Override
	public void setTitle(CharSequence title) {
		tv_title.setText(title);
	}
	@Override
	public void setTitle(int titleId) {
		tv_title.setText(titleId);
	}
	public void setContent(CharSequence content){
		tv_content.setText(content);
	}
	
	public void setContent(int contentId){
		tv_content.setText(contentId);
	}
	
	public void setLeftButtonText(CharSequence text){
		btn_left.setText(text);
	}
	public void setLeftButtonText(int textid){
		btn_left.setText(textid);
	}
	
	/**
	 * If the right button's text is empty when onCreate runs, that button and its divider are
	 * hidden.
	 */
	public void setRightButtonText(CharSequence text){
		btn_right.setText(text);
	}
	public void setRightButtonText(int textid){
		btn_right.setText(textid);
	}
	
	/**
	 * No click listener is set on either button here, so callers attach their own through these
	 * getters.
	 */
	public Button getLeftButton(){
		return btn_left;
	}
	public Button getRightButton(){
		return btn_right;
	}
}
