/*
 * Runs an arithmetic drill screen. Each problem comes from a MathHelper built for the current
 * level, and the typed answer is compared as a string with its answer. Wrong tries produce hints
 * in the action bar title that get more specific each time. Right and wrong results feed
 * checkLevel, which counts outcomes and moves the level up or down, capped by MAX_LEVEL_ALLOWED.
 * Level, all-time max and total solved persist in the "KIDSMATH" SharedPreferences through
 * savePrefs on pause and loadPrefs on resume, while the logs and today's count survive only
 * through the instance state bundle.
 */
package de.dalritor.kidsmath.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends ActionBarActivity{
	static final String TAG="KIDSMATH"; //Tag for Log.d
	/**
	 * Set in onCreate: 15 when Prefs.type is FREE, otherwise 99; it bounds both level-ups and the
	 * values savePrefs stores.
	 */
	private static int MAX_LEVEL_ALLOWED;
	ImageView smile;
	Animation shake;
	/**
	 * Counted wrong tries on the current problem; it selects the hint in genHint and is reset by
	 * newProblem.
	 */
	private int wrongAnswer=0;
	private int rightAnswers=0;
	private int wrongAnswersCount=0; // how many answers wrong at 1st try
	private int rightAnswersCount=0; // how many answers right at 1st try
	private int level=1;
	private int levelAllTimeMax=1;// max level ever reached
	private int todayCompleted=0;
	/**
	 * Time in milliseconds after which resetPostText may restore the app title.
	 */
	private long lastPostTextTime;
	/**
	 * Starts at creation time, so wrong answers in the first 3 seconds give no hint and are not
	 * counted.
	 */
	private long wrongAnswerTime=System.currentTimeMillis();
	/**
	 * Keeps a problem from entering the wrong log more than once; cleared by newProblem.
	 */
	private boolean alreadyInLog = false;
	/**
	 * Answer of the previous problem, used by newProblem so two problems in a row never have the
	 * same answer.
	 */
	private String lastAnswer = "";

	MathHelper m;

	public String giveDate(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		return sdf.format(cal.getTime());
	}

	EditText et;

	TextView tv_log_right;
	TextView tv_log_wrong;
	TextView tv_completed;
	TextView tv_today;
	TextView tv_level;
	ActionBar ab;
	private CharSequence myAppTitle;

	private MediaPlayer mp_beep = null;
	private MediaPlayer mp_levelup = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Prefs.type == Prefs.Type.FREE)
			MAX_LEVEL_ALLOWED =15;
		else 
			MAX_LEVEL_ALLOWED =99;
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		ab = getSupportActionBar();
		myAppTitle = getString(R.string.app_name);
		setContentView(R.layout.activity_main);
		et=(EditText) findViewById(R.id.et_inputText);

		smile=(ImageView)findViewById(R.id.iv_smile);
		smile.setVisibility(View.INVISIBLE);
		tv_log_right=(TextView)findViewById(R.id.tv_log);
		tv_log_wrong=(TextView)findViewById(R.id.tv_log_wrong);
		tv_completed=(TextView)findViewById(R.id.tv_completed);
		tv_today=(TextView)findViewById(R.id.tv_today);
		tv_log_right.setMovementMethod(new ScrollingMovementMethod());
		tv_log_wrong.setMovementMethod(new ScrollingMovementMethod());
		tv_level=(TextView)findViewById(R.id.tv_level);
		tv_level.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				levelChooser();
				return false;
			}
		});

		// Fullscreen hides the status bar; adjust-pan shifts the layout so the input field stays
		// visible above the keyboard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Volume keys then control the music stream that the MediaPlayers use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mp_levelup=MediaPlayer.create(this, R.raw.level);
		mp_beep=MediaPlayer.create(this, R.raw.beep);
		// onResume runs loadPrefs after this, so level and rightAnswers end up as stored in
		// preferences; todayCompleted and the two logs come only from the bundle.
		if (savedInstanceState != null) {
			//Fill in fields from previous state

			et.setText(savedInstanceState.getString("et"));
			tv_log_right.setText(savedInstanceState.getString ("tvLogRight"));
			tv_log_wrong.setText(savedInstanceState.getString ("tvLogWrong"));
			rightAnswers=savedInstanceState.getInt("Completed");
			todayCompleted=savedInstanceState.getInt("todayCompleted");
			level=savedInstanceState.getInt("level");
		}
		else{ //load prefs
			loadPrefs();
		}
		newProblem();
	}
	private void levelChooser(){

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dlg_level_change, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		final TextView tvNewLevel = (TextView) promptsView.findViewById(R.id.tv_level_dlg);
		final SeekBar bar = (SeekBar) promptsView.findViewById(R.id.seekBar);
		//max is 1 entry lower then shown on seekbar, since 1 is lowest level
		bar.setMax(levelAllTimeMax-1);
		bar.setProgress(level-1);
		tvNewLevel.setText(String.valueOf(level));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				tvNewLevel.setText(String.valueOf(progress+1));
			}
		});
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// The label always holds progress+1, so it parses; only a real change resets the
				// level-up counters and replaces the problem.
				if(Integer.valueOf(tvNewLevel.getText().toString())!=level){
					level=Integer.valueOf(tvNewLevel.getText().toString());
					resetLevelUp();
					newProblem();
				}
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();


		// show it
		alertDialog.show();


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putString("et", et.getText().toString());
		outState.putString ("tvLogRight", tv_log_right.getText().toString());
		outState.putString ("tvLogWrong", tv_log_wrong.getText().toString());
		outState.putInt("Completed", rightAnswers);
		outState.putInt("todayCompleted", todayCompleted);
		outState.putInt("level", level);


	}
	//The Code for generating a new Problem:
	public void newProblem(){
		alreadyInLog = false;
		m=new MathHelper(MathHelper.RANDOM, level);
		// MathHelper is random, so this redraws until the answer string differs from the previous
		// one.
		while(lastAnswer.equals(m.getAnswer())){
			m=new MathHelper(MathHelper.RANDOM, level);
		}
		TextView tv=(TextView)findViewById(R.id.tv_problem);
		tv.setText(m.getProblem()+" "+getString(R.string.end_of_problem));
		tv_completed.setText(getString(R.string.completed)+" "+ String.valueOf(rightAnswers));
		tv_today.setText(getString(R.string.today)+" "+ String.valueOf(todayCompleted));
		tv_level.setText(getString(R.string.level)+" "+level);
		wrongAnswer=0;
		lastAnswer = m.getAnswer();
	}
	/**
	 * Hint for the wrongAnswer-th counted wrong try. 0 asks to try again. 1 says whether ans was
	 * too big or too small, so ans must parse as a number. 2 and above reveal the answer.
	 */
	private String genHint(String ans){
		// Default text reveals the answer; the switch keeps it when wrongAnswer is 2 or more.
		String hint = (m.getAnswer()+" "+getString(R.string.is_right));
		switch (wrongAnswer){
		case 0:
			hint= getString(R.string.try_again);
			break;
		case 1:	
			// Example: answer 12 and input "15" gives "15" followed by the too-big text.
			if (Double.parseDouble(ans)>m.getAnswerInt()){
				hint =ans+" "+getString(R.string.was_to_big);
			}
			else hint =ans+" "+getString(R.string.was_to_small);
			break;
		default: //from the third hint on, show the right answer
			break;
		}
		return hint;

	}
	/**
	 * When your level changes, reset check level in order to prevent jumping: 1-2-3, or 30-31-32
	 */
	public void resetLevelUp(){
		wrongAnswersCount=0;
		rightAnswersCount=0;
	}



	public void checkLevel(Boolean right){
		if(right){
			rightAnswersCount++;
		}
		else {
			wrongAnswersCount++;
		}
		// the higher the level, the fewer extra right answers are needed per level
		double factor =0.7;
		if (level>5)
			factor =0.9;
		if (level>10)
			factor =1.4;
		if (level>15)
			factor =1.8;
		if (level>25)
			factor =2;
		if (level>35)
			factor =2.2;
		if (level>45)
			factor =2.4;
		if (level>55)
			factor =2.8;
		if (level>65)
			factor =3;
		if (rightAnswersCount>8+(level/factor)){
			// A level-up needs no counted wrong answers since the last reset; either way
			// resetLevelUp then starts a new streak.
			if(wrongAnswersCount==0){
				if (level<MAX_LEVEL_ALLOWED){
					level=level+1;
					savePrefs();
					smile();
					playLevelUp(MainActivity.this);
					if(levelAllTimeMax<level){
						levelAllTimeMax=level;
					}//if reached a new level max
					// The number 6000 is passed as a format argument to the level_up string, and
					// the title stays for 5 seconds.
					postText(this.getString(R.string.level_up, 1000*6), 1000*5);
				}
				else{
					// At the cap, level is raised past MAX_LEVEL_ALLOWED without saving; the next
					// savePrefs clamps it back.
					level=level+1; 
					smile();
					playLevelUp(MainActivity.this);
					postText(this.getString(R.string.levellimit_short), 1000*10);
					//display toast in case it's Free version (<50)
					if (MAX_LEVEL_ALLOWED<50)
						Toast.makeText(this, this.getString(R.string.limit_reached), Toast.LENGTH_LONG).show();
				}//else
			}
			resetLevelUp();
		}//if enough correct answers

		//if many wrong answers, decrease level
		if(wrongAnswersCount>3){
			resetLevelUp();
			if (level>1){
				level=level-1;
				postText(this.getString(R.string.level_down));
				newProblem();
			}

		}
	}
	private void logWrong(){
		if(!alreadyInLog){
			// New entries are prepended so the newest is on top, and scrollTo(0, 0) shows that
			// top.
			tv_log_wrong.setText(m.getProblem()+" = "+m.getAnswer()+"\n"+tv_log_wrong.getText().toString());
		}
		tv_log_wrong.scrollTo(0, 0);
		alreadyInLog = true;
	}
	private void logRight(){
		tv_log_right.setText(m.getProblem()+" = "+m.getAnswer()+"\n"+tv_log_right.getText().toString());
		tv_log_right.scrollTo(0, 0);
	}
	public void onAnswerReady(View view){
		String ans=et.getText().toString();
		et.requestFocus();
		// An empty field or a lone minus sign is not judged and counts for nothing.
		if (ans.equals("") || ans.equals("-")){
			postText(getString(R.string.enter_number));
		}
		else{
			// Plain string comparison, so "7.0" or "07" does not match an answer of "7".
			if (ans.equals(m.getAnswer())){
				playKeyPress(this);
				findViewById(R.id.ok_button).startAnimation(shake);
				logRight();
				et.setText("");
				if (wrongAnswer<=2){ 
					rightAnswers++;
					todayCompleted++;
				} //if user solved in less than 3 tries, count it as right
				postText(m.getProblem()+" = "+m.getAnswer()+" "+getString(R.string.is_right));
				// A problem solved after earlier wrong tries still counts as right here, although
				// reaching two counted tries already called checkLevel(false).
				checkLevel(true);
				newProblem();

			}
			else{
				findViewById(R.id.new_button).startAnimation(shake);
				//wait at least 3 seconds till "Too big hint" can be repeated:
				if((System.currentTimeMillis()-wrongAnswerTime)>(1000*3)){ 
					wrongAnswerTime=System.currentTimeMillis();
					postText(genHint(ans));
					wrongAnswer=wrongAnswer+1;
				}
				et.requestFocus();
				if (wrongAnswer==2 && !alreadyInLog){ //after the second counted wrong try, log it as wrong once
					logWrong();
					checkLevel(false);
				}			
			}
			Log.d(TAG,"WrongAnswers: "+String.valueOf(wrongAnswer)+", WrongCount: "+String.valueOf(wrongAnswersCount)+",Right: "+String.valueOf(rightAnswersCount));
		}
	}
	public void onNewClicked(View view){
		// Skipping counts as wrong; logWrong adds no second entry if the problem is already
		// logged, but checkLevel(false) still counts again.
		logWrong();
		checkLevel(false);
		findViewById(R.id.new_button).startAnimation(shake);
		newProblem();
		et.requestFocus();
		et.setText("");
	}
	public void resetPostText(){
		// The check lets an older delayed reset leave a newer message alone. Example: postText A
		// (3000) at t=0 sets 2900, and postText B at t=1000 sets 3900. A's reset at t=3000 sees
		// 3900 still ahead and keeps B.
		if (lastPostTextTime<System.currentTimeMillis())
			ab.setTitle(myAppTitle);
	}
	public void postText(String hint,int hintDelay){
		ab.setTitle(hint);
		// Setting this 100 ms before the delay ends makes this call's own delayed reset see the
		// time as passed.
		lastPostTextTime=System.currentTimeMillis()+hintDelay-100;
		(new Handler()).postDelayed(new Runnable(){
			@Override
			public void run() {
				resetPostText();
			}
		}, hintDelay);

	}
	//Just a wrapper for standard delays
	public void postText(String hint){
		postText(hint, 3000); 
	}
	private void smile(){
		smile.setVisibility(View.VISIBLE);  
		// The pivot is the image centre in pixels. With a 4-second turn and hiding after 4
		// seconds, the smile makes about one full rotation.
		RotateAnimation r = new RotateAnimation(0,360,smile.getWidth()/2,smile.getHeight()/2); 
		r.setInterpolator(new LinearInterpolator()); 
		r.setRepeatCount(Animation.INFINITE); 
		r.setDuration(1000*4);  //Milisekunden, wie lange die ganze Animation dauert

		smile.startAnimation(r); 

		(new Handler()).postDelayed(new Runnable(){
			@Override
			public void run() {
				smile.setVisibility(View.INVISIBLE);
				smile.setAnimation(null);
			}
		}, (1000*4)); 
	}
	@Override
	protected void onPause() {

		super.onPause();
		savePrefs();

	}
	@Override
	protected void onResume() {
		super.onResume();
		loadPrefs();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the players created in onCreate.
		mp_beep.release();
		mp_levelup.release();
	}
	/**
	 * Splits on the regex splitOn and joins the first nr pieces with newlines, e.g. "a;b;c" split
	 * on ";" with nr 2 gives "a\nb". substring(1) drops the leading newline, so at least one piece
	 * must be joined.
	 */
	private String cutString(String text,String splitOn,int nr){
		String[] tmpStr=text.split(splitOn);
		String strCuted="";
		if (tmpStr.length<nr){
			nr=tmpStr.length;
		}

		for(int i=0; i<nr;i++){
			strCuted=strCuted+"\n"+tmpStr[i];
		}
		strCuted=strCuted.substring(1, strCuted.length());
		return strCuted;

	}

	//Save current and all time max level

	private void savePrefs(){
		SharedPreferences myPrefs = this.getSharedPreferences("KIDSMATH", MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		// The non-short-circuit | evaluates both sides with the same result as ||; both values are
		// clamped, and a new problem is drawn for the clamped level.
		if ((levelAllTimeMax>MAX_LEVEL_ALLOWED) |(level>MAX_LEVEL_ALLOWED)){ //In case level/alltime max > allowed level, restrict it
			levelAllTimeMax=MAX_LEVEL_ALLOWED;
			level=MAX_LEVEL_ALLOWED;
			newProblem();
		}
		prefsEditor.putInt("level", level);
		prefsEditor.putInt("levelAllTimeMax", levelAllTimeMax);
		prefsEditor.putInt("completedTotal",rightAnswers);
		// commit writes to storage synchronously before returning.
		prefsEditor.commit();
	}//savePrefs

	protected void loadPrefs(){
		int startVal=1;
		SharedPreferences myPrefs = this.getSharedPreferences("KIDSMATH", MODE_PRIVATE); 
		level=myPrefs.getInt("level", 1);
		// With the higher cap, the default all-time max is 15, so the level chooser can reach 15
		// without having played there.
		if (MAX_LEVEL_ALLOWED>50)
			startVal=15;
		levelAllTimeMax=myPrefs.getInt("levelAllTimeMax", startVal);

		rightAnswers=myPrefs.getInt("completedTotal", 0);

	}//loadPrefs
	private void playKeyPress(Context c){
		mp_beep.start();
	}
	private void playLevelUp(Context c){
		mp_levelup.start();
	}


}
