/*
 * Lets the player send a free-text report about one question to the game's web API. onCreate reads
 * the question id from the launching intent's extras and styles the bar and buttons. The report
 * button calls reportQuestion, which posts the id, language code and text, then closes the screen
 * when the post completes. Cancel, the bar icon and the Home item each just close the screen.
 */
package com.zallavio.nailthatquestion.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ReportQuestionActivity extends SherlockActivity {
	
	/**
	 * Id of the reported question; it stays 0 when the intent has no question_id extra.
	 */
	private long questionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_question);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);	
		
		// Add the action bar xml
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout, null);		
		getSupportActionBar().setCustomView(view, layout);

		LinearLayout coinsButtonLayout = (LinearLayout)view.findViewById(R.id.actionBar_coinsButton);
		coinsButtonLayout.setVisibility(View.GONE);

        Button iconButton = (Button)view.findViewById(R.id.actionBar_iconButton);
        iconButton.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Typeface typefaceLevelLabel = Typeface.createFromAsset(getAssets(), "fonts/framd.ttf");
        TextView tv_level = (TextView)view.findViewById(R.id.actionBar_currentLevel_level);
        tv_level.setTypeface(typefaceLevelLabel);
        
        // The extra is parsed from its string form, so a long or a numeric string both work.
        Bundle gameBundle = getIntent().getExtras();
        if(gameBundle.containsKey("question_id")) {
        	questionId = Long.parseLong(gameBundle.get("question_id").toString());
        }
        
        // The title and both buttons share this header font; the level label above uses a
        // different font.
        Typeface typefaceHeader = Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf");
        TextView titleTextView = (TextView)findViewById(R.id.reportQuestion_title);
        titleTextView.setTypeface(typefaceHeader);
        Button sendButton = (Button)findViewById(R.id.reportQuestion_reportButton);
        sendButton.setTypeface(typefaceHeader);
        Button cancelButton = (Button)findViewById(R.id.reportQuestion_cancelButton);
        cancelButton.setTypeface(typefaceHeader);
        
        sendButton.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				reportQuestion();
			}
		});
        
        cancelButton.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Home item closes the screen; every other item goes to the default handling.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Analytics tracking starts here and stops in onStop, matching the visible lifetime.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Report question");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		
		updateLevel();		
	}
	
	private void updateLevel()
	{
		// Update level label
		NailThatQuestion ntq = (NailThatQuestion)getApplicationContext();
		
		TextView tv_level = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_currentLevel_level);
		// Shows one past the solved count, so 0 solved shows level 1.
		tv_level.setText(String.valueOf(ntq.getTotalSolvedQuestionCount() +1));
	}
	
	private void reportQuestion()
	{
		// Params i, l and r carry the question id, the language code from resources and the report
		// text.
		PostURL url = new PostURL();
		url.Url = NailThatQuestion.API_URL + "report-question.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("i", String.valueOf(questionId))); 
		url.Params.add(new BasicNameValuePair("l", getResources().getString(R.string.LANGUAGE_CODE)));
		// The typed text goes through toUTF8String before it is posted.
		url.Params.add(new BasicNameValuePair("r", ReportQuestionActivity.toUTF8String(((EditText)findViewById(R.id.reportQuestion_editText)).getText().toString())));
		
		// The callback ignores the result, so the screen closes as soon as the post finishes,
		// whatever the server returned.
		HttpPostTask reportTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String webServiceUrl) {
				ReportQuestionActivity.this.finish();
			}
		});
		reportTask.execute(url);
	}
	
	// Re-reads the UTF-8 bytes as ISO-8859-1 characters
	public static String toUTF8String(String s) {
		// For example "é" gives the UTF-8 bytes C3 A9, which read back as the two characters "Ã©";
		// plain ASCII comes back unchanged. A null s throws inside the try, and the method then
		// returns the empty string.
		String retVal ="";
	    try {
	        byte[] utf8Bytes = s.getBytes("UTF8");
	        retVal= new String(utf8Bytes, "ISO-8859-1");
	    } catch(Exception e){
	    }
	    return retVal;
	}
}
