/*
 * Hosts two comment lists behind a two-button segmented title: received replies on the left, the
 * user's own comments on the right. Each tab's fragment is created on its first selection and
 * afterwards only hidden or shown, with currentFragment tracking the visible one. Task 2 reruns
 * every three minutes through the handler, and after each run initTitle shows a badge when the
 * cached reply count is above zero. Opening the replies list clears that cached count and hides
 * the badge.
 */
package com.prinodor.template.activity.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.kit.utils.KitLog;
import com.prinodor.template.R;
import com.prinodor.template.activity.RefreshListener;
import com.prinodor.template.base.YRootActivity;
import com.prinodor.template.cache.RefreshTypeCache;
import com.prinodor.template.utils.BaseUtils;

public class CommentActivity extends YRootActivity implements View.OnClickListener{
	private CommentFragment receivedFragment;
	private CommentFragment myCommentFragment;
	private CommentFragment currentFragment;
	private Button segLeftButton,segRightButton;
	private ImageView countView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		middleLayout.removeAllViews();
		View postTitleView = getLayoutInflater().inflate(R.layout.segment_layout, middleLayout);
		countView = (ImageView)postTitleView.findViewById(R.id.tv_left_count);
		segLeftButton = (Button)postTitleView.findViewById(R.id.btn_seg_left);
		segLeftButton.setText("收到评论");
		segLeftButton.setOnClickListener(this);
		segRightButton = (Button)postTitleView.findViewById(R.id.btn_seg_right);
		segRightButton.setOnClickListener(this);
		segRightButton.setText("我的评论");
		// A recreated screen keeps the fragments it restored, so they are not added again; the
		// own-comments one is hidden and the left tab shown.
		receivedFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("recevice");
		myCommentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("myComment");
		currentFragment = myCommentFragment;
		// Selects the left tab at startup. On a first start that creates and adds its fragment.
		onClick(segLeftButton);
		initTitle();
		// Starts the polling loop: each finish of task 2 schedules the next run through handler.
		runAsyncTask(CommentActivity.this, 2);
	}

	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reruns task 2 whenever a delayed message arrives.
			runAsyncTask(CommentActivity.this, 2);	
			super.handleMessage(msg);
		};
	};
	@Override
	public void onTaskFinish(int tag, Object result) {
		switch (tag) {
		case 2:
			KitLog.err("initTitle .....");
			initTitle();
			// 3*60*1000 is 180000 ms, so the badge is rechecked every three minutes while messages
			// keep arriving.
			handler.sendEmptyMessageDelayed(2, 3*60*1000);
			break;

		default:
			break;
		}
		super.onTaskFinish(tag, result);
	}
	private void initTitle()
	{
		String refreshType= RefreshTypeCache.getRefreshType("replies_count");
		// A missing or empty cached count is read as zero, so "" hides the badge while "3" shows
		// it.
		if(TextUtils.isEmpty(refreshType))
		{
			refreshType="0";
		}
		if(Integer.valueOf(refreshType)>0)
		{
			countView.setVisibility(View.VISIBLE);
		}else
		{
			countView.setVisibility(View.GONE);
		}
	}
	public void close(View v){
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_seg_left:
			v.setBackgroundResource(R.drawable.segment_radio_white_left_press);
			segRightButton.setBackgroundResource(R.drawable.button_check_right_bg);
			// Setting a background resource can replace a view's padding with the drawable's, so
			// both buttons get 18dp sides and 6dp top and bottom again.
			v.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			segRightButton.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// On a first start currentFragment is null, so nothing is hidden.
			if(currentFragment != null)
				transaction.hide(currentFragment);
			if(receivedFragment == null)
			{
				receivedFragment = CommentFragment.getInstance(CommentFragment.CommentType.replies, "http://api.example/open/comment/replies");
				receivedFragment.setRefreshListener(new RefreshListener() {
					
					@Override
					public void onRefresh() {
						// Clearing the cached count makes the next initTitle read it as zero, so
						// the badge stays hidden until a count is stored again.
						RefreshTypeCache.setRefreshType("replies_count", "");
						countView.setVisibility(View.GONE);
						
					}
				});
				// This tag must match the one onCreate looks up, or a recreated activity would add
				// a second replies fragment.
				transaction.add(R.id.yy_container, receivedFragment, "recevice");
			}
				
			else
				transaction.show(receivedFragment);
			transaction.commit();
			// Recorded after the commit so the next tab switch hides this fragment.
			currentFragment = receivedFragment;
			break;
		case R.id.btn_seg_right:
			v.setBackgroundResource(R.drawable.segment_radio_white_right_press);
			segLeftButton.setBackgroundResource(R.drawable.button_check_left_bg);
			v.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			segLeftButton.setPadding(BaseUtils.dip2px(18), BaseUtils.dip2px(6), BaseUtils.dip2px(18), BaseUtils.dip2px(6));
			FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
			if(currentFragment != null)
				transaction2.hide(currentFragment);
			if(myCommentFragment == null)
			{
				myCommentFragment = CommentFragment.getInstance(CommentFragment.CommentType.mycomment, "http://api.example/open/comment/comments");
				// Same tag rule as the left tab; this list gets no refresh listener, so it never
				// touches the badge.
				transaction2.add(R.id.yy_container, myCommentFragment, "myComment");	
			}
				
			else
				transaction2.show(myCommentFragment);
			transaction2.commit();
			currentFragment = myCommentFragment;
			break;

		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending poll so the handler stops rerunning the task once the activity is
		// gone.
		handler.removeMessages(2);
	}
}
