package com.ui.LapseIt.capture;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ui.LapseIt.StartView;
import com.ui.LapseItPro.R;

import java.util.Calendar;

/**
 * Picks the start and end of a scheduled capture. At the start an alarm opens StartView with the
 * type LapseItSchedule and the end in the extra EXTRA_END_TIME; StartView hands both to
 * the capture screen, which starts by itself and stops after the end.
 */
public class ScheduleView extends Activity {
	/** The extra holding the end of a scheduled capture, in epoch milliseconds. */
	public static final String EXTRA_END_TIME = "scheduleEnd";

	private DatePicker mStartDate, mEndDate;
	private TimePicker mStartTime, mEndTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduleview);
		mStartDate = (DatePicker) findViewById(R.id.schedule_start_date);
		mStartTime = (TimePicker) findViewById(R.id.schedule_start_time);
		mEndDate = (DatePicker) findViewById(R.id.schedule_end_date);
		mEndTime = (TimePicker) findViewById(R.id.schedule_end_time);
		mStartTime.setIs24HourView(true);
		mEndTime.setIs24HourView(true);

		// Offered by default: from the next hour, for an hour.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, 1);
		time.set(Calendar.MINUTE, 0);
		show(time, mStartDate, mStartTime);
		time.add(Calendar.HOUR_OF_DAY, 1);
		show(time, mEndDate, mEndTime);

		findViewById(R.id.schedule_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				schedule();
			}
		});
	}

	private void show(Calendar time, DatePicker date, TimePicker clock) {
		date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		clock.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		clock.setCurrentMinute(time.get(Calendar.MINUTE));
	}

	private long millis(DatePicker date, TimePicker clock) {
		Calendar time = Calendar.getInstance();
		time.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), clock.getCurrentHour(), clock.getCurrentMinute(), 0);
		time.set(Calendar.MILLISECOND, 0);
		return time.getTimeInMillis();
	}

	private void schedule() {
		long start = millis(mStartDate, mStartTime);
		long end = millis(mEndDate, mEndTime);
		if (start <= System.currentTimeMillis() || end <= start) {
			Toast.makeText(this, R.string.schedule_invalid, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, StartView.class);
		intent.setType(CaptureView.SCHEDULE_TYPE);
		intent.putExtra(EXTRA_END_TIME, end);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent alarm = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= 19)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, start, alarm);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, start, alarm);

		Toast.makeText(this, R.string.schedule_done, Toast.LENGTH_LONG).show();
		finish();
	}
}
