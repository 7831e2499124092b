/*
 * Runs the game board: loadLevel takes the current level from the NailThatQuestion application
 * object, downloads it when its stored JSON has no word1, and showLevel builds target rows and
 * shuffled tiles from it. Touching a tile starts a drag through a DragController over dragLayer.
 * Targets call back into checkCorrect, which pays coins, advances the stored level and opens
 * LevelCompleteControl. The level field keeps the solved level until loadNextLevel rebuilds the
 * board, so brag and help posts name that level. The reveal and help dialogs call back through the
 * listener methods here.
 */
package com.zallavio.nailthatquestion.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.nailthatquestion.controls.FacebookHelpControl;
import com.zallavio.nailthatquestion.controls.IntroductionControl;
import com.zallavio.nailthatquestion.controls.LevelCompleteControl;
import com.zallavio.nailthatquestion.controls.RevealLetterControl;
import com.zallavio.nailthatquestion.dataaccess.LevelDownloader;
import com.zallavio.nailthatquestion.drag.DragController;
import com.zallavio.nailthatquestion.drag.DragLayer;
import com.zallavio.nailthatquestion.drag.LetterTarget;
import com.zallavio.nailthatquestion.gcm.GCMIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The app's start and its game board: the current level's picture, one row of letter targets per
 * word and the words' letters, shuffled, to drag onto them.
 */
public class SplashActivity extends SherlockActivity implements LetterTarget.LetterTargetListener,
		LevelDownloader.LevelDownloaderCompleteListener, LevelCompleteControl.LevelCompleteControlEventListener,
		RevealLetterControl.RevealLetterControlEventListener, FacebookHelpControl.FacebookHelpControlEventListener {

	/**
	 * Coins added for each solved level.
	 */
	public static final int LEVEL_COINS = 10;

	/**
	 * App-wide state that every progress read and write goes through: level, coins, solved count,
	 * free clues, sound setting and downloaded level JSON.
	 */
	private NailThatQuestion ntq;
	private RelativeLayout rootLayout;
	private DragLayer dragLayer;
	private DragController dragController;
	private Button revealButton;

	/**
	 * The level on the board. It stays the solved level until the next one is loaded.
	 */
	private int level;
	/**
	 * One inner list per non-empty word, in word1 to word3 order, so index word - 1 in
	 * revealLetterInWord picks that word's targets; cleared by each loadLevel.
	 */
	private ArrayList<ArrayList<LetterTarget>> words = new ArrayList<ArrayList<LetterTarget>>();
	/**
	 * Every tile on the board in shuffled order; revealLetterInWord hides tiles from this list.
	 */
	private ArrayList<Button> letterButtons = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);

		// Add the action bar xml
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
		getSupportActionBar().setCustomView(view, layout);

		// The start has no screen to go back to.
		view.findViewById(R.id.actionBar_iconButton).setVisibility(View.GONE);

		Typeface typefaceLevelLabel = Typeface.createFromAsset(getAssets(), "fonts/framd.ttf");
		TextView tv_level = (TextView)view.findViewById(R.id.actionBar_currentLevel_level);
		tv_level.setTypeface(typefaceLevelLabel);

		ntq = (NailThatQuestion)getApplicationContext();
		rootLayout = (RelativeLayout)findViewById(R.id.splash_rootLayout);
		dragLayer = (DragLayer)findViewById(R.id.splash_dragLayer);

		revealButton = (Button)findViewById(R.id.splash_revealButton);
		revealButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// words.size() is read at click time, so the dialog offers as many words as the
				// current board has, from 1 to 3; the button stays disabled while the board is
				// empty.
				RevealLetterControl revealLetterControl = new RevealLetterControl(SplashActivity.this, rootLayout, words.size());
				revealLetterControl.setEventListener(SplashActivity.this);
				revealLetterControl.showDialog();
			}
		});
		findViewById(R.id.splash_helpButton).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookHelpControl facebookHelpControl = new FacebookHelpControl(SplashActivity.this, rootLayout);
				facebookHelpControl.setEventListener(SplashActivity.this);
				facebookHelpControl.showDialog();
			}
		});
		findViewById(R.id.splash_trophiesButton).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, TrophyRoomActivity.class));
			}
		});

		GCMRegistrar.register(this, GCMIntentService.SENDER_ID);

		// The board is built first; the introduction then shows only while ntq reports it unseen.
		loadLevel();

		if (!ntq.isIntroductionSeen()) {
			new IntroductionControl(this, rootLayout).showDialog();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Game");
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

		// Refreshed on every resume, not only in onCreate, so returning from another activity
		// shows the counts ntq holds now.
		updateLevel();
		updateCoins();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login and permission requests started here finish in the session.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	private void updateLevel()
	{
		TextView tv_level = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_currentLevel_level);
		// Shows the solved count plus one, not the level field; with 4 levels solved the bar reads
		// 5.
		tv_level.setText(String.valueOf(ntq.getTotalSolvedQuestionCount() +1));
	}

	private void updateCoins()
	{
		TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText);
		tv.setText(String.valueOf(ntq.getCoins()));
	}

	private String languageCode() {
		return getResources().getString(R.string.LANGUAGE_CODE);
	}

	/**
	 * Clears the board and shows the current level, downloading it first when it isn't stored yet.
	 */
	private void loadLevel() {
		// Copied once per board; ntq's level moves on at a solve while this field keeps the
		// board's level.
		level = ntq.getLevel();
		((LinearLayout)findViewById(R.id.splash_targets)).removeAllViews();
		((LinearLayout)findViewById(R.id.splash_letters)).removeAllViews();
		words.clear();
		letterButtons.clear();
		// Disabled while the board is empty or downloading; showLevel enables it again from the
		// clue count.
		revealButton.setEnabled(false);
		// A stored level without word1 counts as not downloaded. LevelDownloader calls back
		// levelDownloaded, which repeats this check, so a download still lacking word1 leaves the
		// board empty.
		if (ntq.getDownloadedLevel(level).has("word1")) {
			showLevel();
		} else {
			new LevelDownloader(ntq, this, level);
		}
	}

	@Override
	public void levelDownloaded() {
		if (ntq.getDownloadedLevel(level).has("word1")) {
			showLevel();
		}
	}

	@Override
	public void levelDownloadCompleted() {
	}

	private void showLevel() {
		JSONObject levelJson = ntq.getDownloadedLevel(level);

		// decodeFile returns null for a missing or undecodable file, which leaves the picture
		// empty.
		Bitmap image = BitmapFactory.decodeFile(new File(getCacheDir(), "level_" + level + ".jpg").getPath());
		((ImageView)findViewById(R.id.splash_levelImage)).setImageBitmap(image);
		((TextView)findViewById(R.id.splash_copyright)).setText(levelJson.optString("copyright"));

		// A new controller for each board; its constructor registers it on dragLayer, so the
		// previous board's targets leave with the old controller.
		dragController = new DragController(dragLayer);
		LinearLayout targetsLayout = (LinearLayout)findViewById(R.id.splash_targets);
		LinearLayout lettersLayout = (LinearLayout)findViewById(R.id.splash_letters);

		ArrayList<Character> letters = new ArrayList<Character>();
		for (String key : new String[] {"word1", "word2", "word3"}) {
			// optString gives an empty string for a missing key, so a level with only word1 and
			// word2 builds two rows. Upper-casing keeps tile text and target letters in the same
			// case.
			String word = levelJson.optString(key).toUpperCase();
			if (word.length() == 0) {
				continue;
			}
			LinearLayout row = new LinearLayout(this);
			ArrayList<LetterTarget> wordTargets = new ArrayList<LetterTarget>();
			for (char letter : word.toCharArray()) {
				LetterTarget target = new LetterTarget(this, dragController, dragLayer);
				target.setLetter(letter);
				target.setEventListener(this);
				dragController.addDropTarget(target);
				row.addView(target);
				wordTargets.add(target);
				// Each letter becomes both a target and a tile, so the counts match: "CAT" and
				// "DOG" give two rows of three targets and six tiles.
				letters.add(letter);
			}
			words.add(wordTargets);
			targetsLayout.addView(row);
		}

		Collections.shuffle(letters);
		// Tiles as wide as the letter targets, eight to a row.
		int tileSize = (int) ((getResources().getDisplayMetrics().widthPixels - 30) / 10.0f + 0.5f);
		LinearLayout row = null;
		for (int i = 0; i < letters.size(); i++) {
			// A new row starts at every eighth tile, so 11 tiles make rows of 8 and 3; i = 0
			// always creates the first row before row is used.
			if (i % 8 == 0) {
				row = new LinearLayout(this);
				lettersLayout.addView(row);
			}
			Button letterButton = new Button(this);
			letterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_small));
			letterButton.setTextColor(Color.WHITE);
			letterButton.setPadding(0, 0, 0, 0);
			letterButton.setText(letters.get(i) + "");
			letterButton.setOnTouchListener(letterTouchListener);
			LinearLayout.LayoutParams letterButtonLP = new LinearLayout.LayoutParams(tileSize, tileSize);
			letterButtonLP.setMargins(1, 1, 1, 1);
			row.addView(letterButton, letterButtonLP);
			letterButtons.add(letterButton);
		}

		// Enabled only while free clues remain for this level and language.
		revealButton.setEnabled(ntq.getFreeClues(level, languageCode()) > 0);
	}

	private final View.OnTouchListener letterTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DragController records this down position in the layer's intercept, which runs
			// first, so startDrag puts the DragView under the finger. The button itself is the
			// drag info. Returning true keeps the gesture, and once the drag is on, DragLayer
			// intercepts the moves and the release.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dragController.startDrag(v, dragLayer, v, DragController.DRAG_ACTION_MOVE);
				return true;
			}
			return false;
		}
	};

	/**
	 * Solved when every target holds its letter or was revealed; when every target is filled but
	 * some are wrong, the incorrect sound plays.
	 */
	@Override
	public void checkCorrect() {
		// Both flags start true and are ANDed over unlocked targets only, so revealed targets
		// count either way. If every target is locked, allCorrect stays true and the level is
		// solved.
		boolean allCorrect = true;
		boolean allFilled = true;
		for (ArrayList<LetterTarget> wordTargets : words) {
			for (LetterTarget target : wordTargets) {
				if (!target.isLocked()) {
					allCorrect &= target.isCorrect();
					allFilled &= target.isSet();
				}
			}
		}

		if (allCorrect) {
			if (ntq.getGameSounds(this)) {
				ntq.playComplete();
			}
			// Coins, solved count and stored level are all updated before the dialog, while the
			// level field still holds the solved level the dialog shows.
			ntq.increaseCoins(LEVEL_COINS);
			ntq.setTotalSolvedQuestionCount(ntq.getTotalSolvedQuestionCount() + 1);
			ntq.setLevel(level + 1);

			LevelCompleteControl levelCompleteControl = new LevelCompleteControl(this, rootLayout, LEVEL_COINS, level);
			levelCompleteControl.setEventListener(this);
			levelCompleteControl.showDialog();

			// Runs after the counts change, so achievements reached by this solve can be found.
			ntq.checkAchievements(this, rootLayout);
			updateCoins();
			updateLevel();
		} else if (allFilled && ntq.getGameSounds(this)) {
			ntq.playIncorrect();
		}
	}

	@Override
	public void loadNextLevel() {
		// loadLevel reads ntq's level, which checkCorrect has already moved to the next one.
		loadLevel();
	}

	@Override
	public void checkoutFriends() {
		startActivity(new Intent(this, FacebookFriendsStatusActivity.class));
	}

	@Override
	public void bragLevelComplete() {
		// level still names the solved level here, because the board only reloads in
		// loadNextLevel.
		ntq.postQuestionComplete(level, languageCode(), this);
	}

	@Override
	public void revealLetterCanceled() {
	}

	/**
	 * Reveals the first target of the word that is neither revealed nor correct, taking a wrong
	 * letter off it first, and hides one unplaced letter button of that letter.
	 */
	@Override
	public void revealLetterInWord(int word) {
		// word is 1-based. If every target of the word is locked or correct, the loop ends without
		// changes and no clue is spent.
		for (LetterTarget target : words.get(word - 1)) {
			if (!target.isLocked() && !target.isCorrect()) {
				target.setButton(null);
				target.reveal();
				for (Button letterButton : letterButtons) {
					// Only VISIBLE tiles match: the tile being dragged is INVISIBLE and earlier
					// hidden ones are GONE. The first match is hidden, so a doubled letter loses
					// one tile per reveal.
					if (letterButton.getVisibility() == View.VISIBLE && letterButton.getText().toString().equals(target.letter + "")) {
						letterButton.setVisibility(View.GONE);
						break;
					}
				}
				// The clue is spent only after a reveal; checkCorrect follows because the reveal
				// may finish the level.
				ntq.useFreeClue(level, languageCode());
				revealButton.setEnabled(ntq.getFreeClues(level, languageCode()) > 0);
				checkCorrect();
				return;
			}
		}
	}

	@Override
	public void helpFbLink() {
		Bundle params = new Bundle();
		params.putString("link", "https://www.quizapp.example/facebook-objects/question.php?question=" + level + "&l=" + languageCode());
		postToFacebook("me/feed", params);
	}

	@Override
	public void helpFbImage(String text) {
		// A snapshot of dragLayer at its current size, with the picture, targets and tiles as
		// shown.
		Bitmap board = Bitmap.createBitmap(dragLayer.getWidth(), dragLayer.getHeight(), Bitmap.Config.ARGB_8888);
		dragLayer.draw(new Canvas(board));
		Bundle params = new Bundle();
		params.putParcelable("picture", board);
		params.putString("message", text);
		postToFacebook("me/photos", params);
	}

	/**
	 * Opens a session first when none is open, as postQuestionComplete does. A post that succeeds
	 * counts as a Facebook share.
	 */
	private void postToFacebook(final String graphPath, final Bundle params) {
		if (Session.getActiveSession()==null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				// The callback can also come with states other than opened; only an opened state
				// retries, and the retry finds the open session and posts.
				public void call(Session session, SessionState state, Exception exception) {
					if(state.isOpened()){
						postToFacebook(graphPath, params);
					}
				}
			});
		} else {
			new Request(Session.getActiveSession(), graphPath, params, HttpMethod.POST, new Request.Callback() {
				public void onCompleted(Response response) {
					if (response.getError() == null) {
						ntq.setFacebookShared();
					}
				}
			}).executeAsync();
		}
	}
}
