/*
 * Lets the user choose a picture from six bundled drawables or from the device gallery, previews
 * it, and reports each choice to the host through OnPicturePickedListener as a Bundle. A bundled
 * pick carries PHOTO_MODE_LOCAL and the drawable id. A gallery pick carries PHOTO_MODE_NET and the
 * file path read from the MediaStore DATA column. setChecked keeps at most one check mark visible:
 * none for a gallery pick. The host activity must implement the listener, because onAttach casts
 * it.
 */
package com.lorvenia.tripschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lorvenia.tripschedule.util.MBLog;
import com.umeng.analytics.MobclickAgent;

public class SetPhotoFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Values stored under KEY_PHOTO_MODE; this fragment itself only ever writes LOCAL or NET.
	 */
	public static final int PHOTO_MODE_DEFAULT = -1;
	public static final int PHOTO_MODE_NET = 1;
	public static final int PHOTO_MODE_LOCAL = 0;
	public static final String KEY_PHOTO_MODE = "photoMode";
	public static final String KEY_PHOTO_PATH = "photoPath";
	public static final String KEY_PHOTO_ID = "photoId";
	
	private static final int REQUEST_CODE_PICK_PHOTO = 1;
	
	private ImageView mResult;
	private Button mPickFromGallery;
	private ImageView mPhoto1, mPhoto2, mPhoto3, mPhoto4, mPhoto5, mPhoto6;
	private ImageView mCheck1, mCheck2, mCheck3, mCheck4, mCheck5, mCheck6;
	
	private OnPicturePickedListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement OnPicturePickedListener fails here with a
		// ClassCastException.
		mListener = (OnPicturePickedListener) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_photo, container, false);
		
		mPickFromGallery = (Button)view.findViewById(R.id.pick_from_gallery);
		mResult = (ImageView)view.findViewById(R.id.result);
		mPhoto1 = (ImageView)view.findViewById(R.id.photo1);
		mPhoto2 = (ImageView)view.findViewById(R.id.photo2);
		mPhoto3 = (ImageView)view.findViewById(R.id.photo3);
		mPhoto4 = (ImageView)view.findViewById(R.id.photo4);
		mPhoto5 = (ImageView)view.findViewById(R.id.photo5);
		mPhoto6 = (ImageView)view.findViewById(R.id.photo6);
		
		mCheck1 = (ImageView)view.findViewById(R.id.check1);
		mCheck2 = (ImageView)view.findViewById(R.id.check2);
		mCheck3 = (ImageView)view.findViewById(R.id.check3);
		mCheck4 = (ImageView)view.findViewById(R.id.check4);
		mCheck5 = (ImageView)view.findViewById(R.id.check5);
		mCheck6 = (ImageView)view.findViewById(R.id.check6);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPickFromGallery.setOnClickListener(this);
		mPhoto1.setOnClickListener(this);
		mPhoto2.setOnClickListener(this);
		mPhoto3.setOnClickListener(this);
		mPhoto4.setOnClickListener(this);
		mPhoto5.setOnClickListener(this);
		mPhoto6.setOnClickListener(this);
		
		mCheck1.setOnClickListener(this);
		mCheck2.setOnClickListener(this);
		mCheck3.setOnClickListener(this);
		mCheck4.setOnClickListener(this);
		mCheck5.setOnClickListener(this);
		mCheck6.setOnClickListener(this);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SetPhotoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SetPhotoFragment");
	}
	
	@Override
	public void onClick(View v) {
		// Zero means no bundled photo was chosen by this click; generated resource ids are
		// nonzero, so any photo branch leaves it set.
		int photoId = 0;
		if (v.getId() == R.id.pick_from_gallery) {
			MobclickAgent.onEvent(getActivity(), "set_photo_pick");
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The chosen image comes back later in onActivityResult under REQUEST_CODE_PICK_PHOTO.
			startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
			
		} else if (v.getId() == R.id.photo1) {
			photoId = R.drawable.photo1;
			mResult.setImageResource(R.drawable.photo1);
			setChecked(mCheck1);
		} else if (v.getId() == R.id.photo2) {
			photoId = R.drawable.photo2;
			mResult.setImageResource(R.drawable.photo2);
			setChecked(mCheck2);
		} else if (v.getId() == R.id.photo3) {
			photoId = R.drawable.photo3;
			mResult.setImageResource(R.drawable.photo3);
			setChecked(mCheck3);
		} else if (v.getId() == R.id.photo4) {
			photoId = R.drawable.photo4;
			mResult.setImageResource(R.drawable.photo4);
			setChecked(mCheck4);
		} else if (v.getId() == R.id.photo5) {
			photoId = R.drawable.photo5;
			mResult.setImageResource(R.drawable.photo5);
			setChecked(mCheck5);
		} else if (v.getId() == R.id.photo6) {
			photoId = R.drawable.photo6;
			mResult.setImageResource(R.drawable.photo6);
			setChecked(mCheck6);
		}
		
		// Only a photo sets the choice; the gallery button and the check marks leave it as it is.
		if (photoId != 0) {
			Bundle b = new Bundle();
			b.putInt(KEY_PHOTO_MODE, PHOTO_MODE_LOCAL);
			b.putInt(KEY_PHOTO_ID, photoId);
			mListener.onPicked(b);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick, or a result for another request code, changes nothing.
		if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
 
			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			// A provider may answer with no cursor, no row or no path column: then nothing is picked.
			if (cursor == null) {
				return;
			}
 
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// The path stays null when the cursor has no row or lacks the DATA column; the cursor
			// is closed before the path is used either way.
			String photoPath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (photoPath == null) {
				return;
			}

			// A gallery image matches none of the six thumbnails, so every check mark is hidden.
			setChecked(null);
			// decodeFile returns null for a file it cannot decode, which leaves the preview empty,
			// while the path is still reported.
			mResult.setImageBitmap(BitmapFactory.decodeFile(photoPath));
			
			Bundle b = new Bundle();
			b.putInt(KEY_PHOTO_MODE, PHOTO_MODE_NET);
			b.putString(KEY_PHOTO_PATH, photoPath);
			MBLog.d("photoPath: " + photoPath);
			
			mListener.onPicked(b);
		}
	}
	
	/**
	 * Hides all six marks first, then shows only the given one, so a new choice never leaves an
	 * old mark visible; null hides them all.
	 */
	private void setChecked(ImageView iv) {
		mCheck1.setVisibility(View.GONE);
		mCheck2.setVisibility(View.GONE);
		mCheck3.setVisibility(View.GONE);
		mCheck4.setVisibility(View.GONE);
		mCheck5.setVisibility(View.GONE);
		mCheck6.setVisibility(View.GONE);
		
		if (iv != null) {
			iv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Receives a Bundle whose KEY_PHOTO_MODE says whether KEY_PHOTO_ID or KEY_PHOTO_PATH holds the
	 * choice.
	 */
	public interface OnPicturePickedListener {
		public void onPicked(Bundle bundle);
	}
	
}
