/*
 * Hosts one BlogWallFragment in comment mode, built from the intent's "stream" extra and placed in
 * yy_container.
 */
package com.prinodor.template.activity.blog;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.prinodor.template.R;
import com.prinodor.template.base.YRootActivity;

public class StreamPostActivity extends YRootActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		BlogWallFragment wallFragment = BlogWallFragment.getInstance(BlogWallFragment.TypeFrom.comment, getIntent().getStringExtra("stream"));
		// The "stream_comment" tag lets the fragment be looked up by name once the transaction
		// commits.
		tran.add(R.id.yy_container, wallFragment, "stream_comment");
		tran.commit();
	}
}
