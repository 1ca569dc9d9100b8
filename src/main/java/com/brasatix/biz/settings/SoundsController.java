/*
 * Builds a settings screen that lists selectable sounds as radio buttons inside a scroll view,
 * stores the chosen name under "selected.sound" and plays a beep on each pick. createView reads
 * the names from the sounds string-array resource, inserts "None" at position 1, creates one
 * button per name whose id is its index, and then restores the stored choice. The click listener
 * and restoreSelection both rely on that index-as-id rule, so the sounds list and the button order
 * must stay in step.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoundsController extends AbstractViewController
{

	private static final Logger2 log = Logger2.getLogger("UIInfo");
	/**
	 * Filled by createView; position i holds the label of the radio button whose id is i.
	 */
	private List<String> sounds;
	ScrollView scrollView;
	RadioGroup soundGroup;
	private final String muteLabel = "Mute";
	private final String defaultLabel = "Default";
	private String selectedSound;
	private String soundBaseUri = "android.resource://"
			+ NativeActivity.instance.getPackageName() + "/raw/";

	public SoundsController()
	{
		super("SoundsViewController");
	}

	@Override
	public View createView(Context context)
	{
		// The resource names are copied into an ArrayList because the list from Arrays.asList is
		// fixed-size and would reject the insert below.
		sounds = new ArrayList<String>();
		sounds.addAll(getSoundNames());
		// Inserting at position 1 keeps the first resource entry at index 0, which is the fallback
		// choice; with an empty resource array this insert throws. Example: resources [A, B] give
		// [A, None, B].
		sounds.add(1, "None");
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Title Of Service
		HeaderView header = new HeaderView(context, Localizer.getInstance().getString(
				"settings.sounds.title"),
				true);
		linearLayout.addView(header);

		soundGroup = new RadioGroup(context);
		soundGroup.setOrientation(RadioGroup.VERTICAL);
		addSoundButtons(sounds, context);
		scrollView = new ScrollView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);

		scrollView.setLayoutParams(params);
		scrollView.addView(soundGroup);
		linearLayout.addView(scrollView);
		// Runs last because it reads both the filled radio group and the scroll view.
		restoreSelection();
		return new BottomBarLayout(context, linearLayout, null, null,
				-2);

	}

	public void scrollToView(final ScrollView scrollViewParent,
			final View view)
	{
		view.requestFocus();

		// Getting scrollView absoluteBound coordinates
		Rect scrollViewBounds = new Rect();
		scrollViewParent.getHitRect(scrollViewBounds);

		// scroll only when the view is not visible inside the scroll view
		if (!view.getLocalVisibleRect(scrollViewBounds))
		{
			// Posting defers the scroll to a later turn of this thread's message queue, so this
			// method must be called on a looper thread such as the UI thread.
			Handler handler = new Handler();
			handler.post(new Runnable()
			{

				public void run()
				{
					scrollViewParent.smoothScrollTo(0,
							view.getTop());
				}
			});
		}
	}

	View.OnClickListener soundClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A radio button's id is its index in sounds, so the checked id picks the name
			// directly.
			if (soundGroup.getCheckedRadioButtonId() < sounds.size())
			{
				// Example: with [A, None, B], tapping the third button (id 2) selects and stores
				// "B".
				selectedSound = sounds.get(soundGroup.getCheckedRadioButtonId());
				UserSettings.setString("selected.sound", sounds.get(soundGroup.getCheckedRadioButtonId()));
				ServiceManager.getInstance().getPhoneService().playBeep(-1);
				log.debug("SoundViewController", "sound selected : " + selectedSound);
			}
		}
	};

	public void addSoundButtons(List<String> soundList, Context context)
	{
		for (int i = 0; i < soundList.size(); i++)
		{
			RadioButton rb = new RadioButton(context);
			rb.setText(soundList.get(i).toString());

			rb.setId(i);
			// Silences the system click sound so it does not overlap the beep played by the
			// listener.
			rb.setSoundEffectsEnabled(false);
			rb.setTextColor(Color.BLACK);
			rb.setOnClickListener(soundClickListener);

			rb.setBackgroundDrawable(NativeActivity.instance.getResources().getDrawable(
					R.drawable.divider_simple));

			RelativeLayout.LayoutParams linearRbParam;

			// Touch devices size each row to its content; other devices get a fixed row height of
			// 40 pixels.
			if (NativeActivity.instance.isTouchScreenDevice())
			{
				linearRbParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			else
			{
				linearRbParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, 40);
			}
			linearRbParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			linearRbParam.setMargins(10, 0, 0, 0);
			soundGroup.addView(rb, linearRbParam);
		}
	}

	public List<String> getSoundNames()
	{
		List<String> sounds = Arrays.asList(NativeActivity.instance.getResources().getStringArray(R.array.sounds));
		return (sounds);
	}

	/**
	 * Checks, focuses and scrolls to the stored sound, and falls back to the first entry when
	 * nothing is stored or the stored name is no longer in the list.
	 */
	public void restoreSelection()
	{
		selectedSound = UserSettings.getStringOrDefault("selected.sound",
				sounds.get(0));
		// Example: a stored name that was later removed from the resource array gives indexOf -1,
		// so the first entry is used instead.
		if (sounds.indexOf(selectedSound) < 0)
		{
			selectedSound = sounds.get(0);
		}
		((RadioButton) soundGroup.getChildAt(sounds.indexOf(selectedSound))).setChecked(true);
		((RadioButton) soundGroup.getChildAt(sounds.indexOf(selectedSound))).requestFocus();
		scrollToView(scrollView, soundGroup.getChildAt(sounds.indexOf(selectedSound)));
		scrollView.smoothScrollTo(0, sounds.indexOf(selectedSound));
	}

}
