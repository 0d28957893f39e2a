/*
 * Hosts the preview fragment full screen. Back is offered to the fragment first and closes the
 * activity only when the fragment reports that it did not handle it.
 */
package com.raldetra.quoda;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Full-screen host of PreviewFragment (Quick Preview). Back first walks the preview's history.
 */
public class PreviewActivity extends FragmentActivity {
	private PreviewFragment mPreviewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		mPreviewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.activity_preview_fragment);
	}

	@Override
	public void onBackPressed(){
		if(!mPreviewFragment.onBackPressed()){
			super.onBackPressed();
		}
	}
}
