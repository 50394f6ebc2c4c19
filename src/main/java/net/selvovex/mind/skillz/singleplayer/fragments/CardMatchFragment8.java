/*
 * Runs a four-round timed level in which each round deals five cards, each showing a left and a
 * right image, and the player taps a true or false view to say whether the two images are
 * identical. startRound fills roundCards from shuffled preset sequence lists and shows the round
 * message, then nextRound starts the tick timer and shows card 1. onClick then judges each answer,
 * slides to the next card, or ends the round. The inherited roundEnded flag is shared by onClick,
 * the timer thread and the fail animation. inputLocked and failScreenReady gate taps while
 * animations run.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment8 extends BaseLevelFragment implements View.OnClickListener{
	
	//region Properties
	private SparseArray<CardFace> roundCards;
	
	private TextView progressCounterTextView;
	private View cardLayout;
	
	/**
	 * Set only after the wrong-answer bounce finishes, so a tap during that animation cannot open
	 * the fail screen early.
	 */
	private boolean failScreenReady;
	/**
	 * True while a tap is being handled or a card transition is animating; cleared when the
	 * slide-in ends or a new round or timer starts.
	 */
	private boolean inputLocked;
	
	private ImageView leftImageView, rightImageView;
	/**
	 * Cards per round, and the highest key in roundCards; prepareRound sets it to 5.
	 */
	private int cardCount;
	/**
	 * One-based key of the card on screen in roundCards; 0 before the first card, because
	 * showNextCard increments before it reads.
	 */
	private int cardIndex;
	
	private TextView tapToContinueTextView;
	
	/**
	 * Replaced on each startTimer call, after the old instance is cancelled.
	 */
	private Timer countdownTimer;
	private TextView questionTextView;
	/**
	 * Set when the time limit runs out, so showFailScreen picks the time-is-up message; reset once
	 * that screen is shown.
	 */
	private boolean timedOut;
	
	/**
	 * Pools of card sequences; the card at position i uses the sequence at index i-1 of a freshly
	 * shuffled pool, so each pool needs at least cardCount sequences.
	 */
	private List<CardSequence> firstSequences;
	private List<CardSequence> secondSequences;
	private List<CardSequence> thirdSequences;
	//endregion
	
	//region Time Levels
	private final int roundTimeLevel1 = 21000/tickInterval;
	/**
	 * Like the round 1 value above, each limit is in timer ticks; integer division drops any
	 * remainder. With a tick interval of 100 ms the limits would be 210, 180, 230 and 250 ticks.
	 */
	private final int roundTimeLevel2 = 18000/tickInterval;
	private final int roundTimeLevel3 = 23000/tickInterval;
	private final int roundTimeLevel4 = 25000/tickInterval;

	//endregion
	
	//region Constructors & View
		public CardMatchFragment8(){
		}
	
	private void onSetupComplete() {
		
	}
	
	/**
	 * Slides a view in from one parent width to the right to its place over 250 ms, slowing at the
	 * end; fillAfter keeps it at its final position.
	 */
	public Animation createSlideInAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }
	
	/**
	 * Moves a view from its place to one parent width to the left over 200 ms, speeding up;
	 * fillAfter keeps it off screen until the next animation starts.
	 */
	private Animation createSlideOutAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// The view and the card data are built once and reused when the view is created again;
		// only the progress bar reset and the argument handling below run every time.
		if(rootView == null){
						
			initScores();
			levelNumber = 102;
			totalRounds = 4;
			
			rootView = inflater.inflate(R.layout.fragment_level102, container, false);
			
			// The root is a click target too, so a tap anywhere after a failure reaches onClick
			// and can open the fail screen.
			rootView.setOnClickListener(this);
			
			bindViews();
						
		}
		
		progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
		
		handleExtra(getArguments());

		return rootView;
	}
	

	
	/**
	 * Finds the views and builds the three fixed sequence pools; it must run before prepareRound,
	 * which reads the pools and roundCards.
	 */
	private void bindViews(){
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
				
		progressCounterTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
		AppUtils.TextViewUtils.applyAppTypeface(progressCounterTextView);
		
		cardLayout = rootView.findViewById(R.id.linearLayout1);
		
		roundCards = new SparseArray<>();
		
		random = new Random();
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		
		questionTextView = (TextView) rootView.findViewById(R.id.text_textView);
		if(questionTextView != null){
			questionTextView.setTypeface(AppPreferences.font);
		}
		
		leftImageView = (ImageView) rootView.findViewById(R.id.imageView1);
		rightImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if(tapToContinueTextView != null){
			tapToContinueTextView.setTypeface(AppPreferences.font);
		}
		
		// The two answer views share the same onClick; their ids decide whether the player claimed
		// a match or a mismatch.
		rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
		rootView.findViewById(R.id.true_card_view).setOnClickListener(this);
		
		
		//region first sequences
		{
			CardSequence sequence;
			// Every sequence here has three to seven faces; a card is drawn from a sequence by
			// shuffling its faces and taking the first one.
			firstSequences = new ArrayList<>();
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_1, R.drawable.ic_level64_r1_i1_1));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_2, R.drawable.ic_level64_r1_i1_2));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_3, R.drawable.ic_level64_r1_i1_3));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_1, R.drawable.ic_level64_r1_i1_2));
			firstSequences.add(sequence);		
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i2_1, R.drawable.ic_level64_r1_i2_1));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i2_2, R.drawable.ic_level64_r1_i2_2));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i2_3, R.drawable.ic_level64_r1_i2_3));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i2_3, R.drawable.ic_level64_r1_i2_4));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i2_4, R.drawable.ic_level64_r1_i2_1));
			firstSequences.add(sequence);		
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_1, R.drawable.ic_level64_r1_i3_1));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_2, R.drawable.ic_level64_r1_i3_2));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_3, R.drawable.ic_level64_r1_i3_3));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_1, R.drawable.ic_level64_r1_i3_2));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_2, R.drawable.ic_level64_r1_i3_3));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_3, R.drawable.ic_level64_r1_i3_4));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i3_4, R.drawable.ic_level64_r1_i3_1));
			firstSequences.add(sequence);		
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_1, R.drawable.ic_level64_r1_i1_1));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_2, R.drawable.ic_level64_r1_i1_2));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_3, R.drawable.ic_level64_r1_i1_3));
			sequence.add(new CardFace(R.drawable.ic_level64_r1_i1_1, R.drawable.ic_level64_r1_i1_2));
			firstSequences.add(sequence);		
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level55_r1_i1_2, R.drawable.level55_r1_i1_3));
			sequence.add(new CardFace(R.drawable.level55_r1_i1_2, R.drawable.level55_r1_i1_2));
			sequence.add(new CardFace(R.drawable.level55_r1_i1_3, R.drawable.level55_r1_i1_3));
			sequence.add(new CardFace(R.drawable.level55_r1_i1_1, R.drawable.level55_r1_i1_3));
			firstSequences.add(sequence);		
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level55_r2_i2_2, R.drawable.level55_r2_i3_2));
			sequence.add(new CardFace(R.drawable.level55_r2_i2_2, R.drawable.level55_r2_i2_2));
			sequence.add(new CardFace(R.drawable.level55_r2_i3_1, R.drawable.level55_r2_i3_4));
			firstSequences.add(sequence);		
		}
		//endregion
		
		//region second sequences
		{
			CardSequence sequence;
			// Each sequence here holds one face, so drawing from it always returns that face;
			// round 2 uses 5 of these 12 after the pool is shuffled.
			secondSequences = new ArrayList<>();
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r1_6, R.drawable.level44_r1_6));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r1_6, R.drawable.level44_r1_7));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r2_4, R.drawable.level44_r2_5));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r2_8, R.drawable.level44_r2_8));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r2_8, R.drawable.level44_r2_9));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r3_6, R.drawable.level44_r3_9));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r3_6, R.drawable.level44_r3_6));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r3_9, R.drawable.level44_r3_9));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r3_2, R.drawable.level44_r3_3));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r3_2, R.drawable.level44_r3_2));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r2_1, R.drawable.level44_r2_3));
			
			secondSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level44_r2_3, R.drawable.level44_r2_3));
			
			secondSequences.add(sequence);
			
			
		}
		//endregion
		
		//region third sequences
		{
			CardSequence sequence;
			// The five sequences here hold four or five faces each, which is just enough for round
			// 3's five cards.
			thirdSequences = new ArrayList<>();
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level56_r1_1, R.drawable.level56_r1_1));
			sequence.add(new CardFace(R.drawable.level56_r1_1, R.drawable.level56_r1_3));
			sequence.add(new CardFace(R.drawable.level56_r1_3, R.drawable.level56_r1_4));
			sequence.add(new CardFace(R.drawable.level56_r1_2, R.drawable.level56_r1_3));
			
			thirdSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level56_r2_1, R.drawable.level56_r1_3));
			sequence.add(new CardFace(R.drawable.level56_r2_1, R.drawable.level56_r2_1));
			sequence.add(new CardFace(R.drawable.level56_r2_4, R.drawable.level56_r2_4));
			sequence.add(new CardFace(R.drawable.level56_r2_3, R.drawable.level56_r2_4));
			
			thirdSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level56_r4_3, R.drawable.level56_r4_4));
			sequence.add(new CardFace(R.drawable.level56_r4_3, R.drawable.level56_r4_1));
			sequence.add(new CardFace(R.drawable.level56_r4_1, R.drawable.level56_r4_4));
			sequence.add(new CardFace(R.drawable.level56_r4_2, R.drawable.level56_r4_2));
			
			thirdSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level56_r5_3, R.drawable.level56_r5_3));
			sequence.add(new CardFace(R.drawable.level56_r5_4, R.drawable.level56_r5_1));
			sequence.add(new CardFace(R.drawable.level56_r5_2, R.drawable.level56_r5_2));
			sequence.add(new CardFace(R.drawable.level56_r5_3, R.drawable.level56_r5_4));
			sequence.add(new CardFace(R.drawable.level56_r5_1, R.drawable.level56_r5_2));
			
			thirdSequences.add(sequence);
			
			
			sequence = new CardSequence();
			sequence.add(new CardFace(R.drawable.level56_r1_1, R.drawable.level56_r1_1));
			sequence.add(new CardFace(R.drawable.level56_r1_1, R.drawable.level56_r1_3));
			sequence.add(new CardFace(R.drawable.level56_r1_3, R.drawable.level56_r1_4));
			sequence.add(new CardFace(R.drawable.level56_r1_2, R.drawable.level56_r1_3));
			
			thirdSequences.add(sequence);
			
			
		}
		//endregion
		
		onSetupComplete();
	}
	
	/**
	 * Advances currentRound and refills roundCards with keys 1 to 5 for the new round, and sets
	 * the header, rule, tap text and time limit that startRound passes to the message screen.
	 * restartRound lowers currentRound first when a round is replayed.
	 */
	private void prepareRound(){
		currentRound++;
		cardIndex = 0;
		roundCards.clear();
		tapToContinueTextView.setText("");
		
		cardCount = 5;
        
        int i;
        
        // Rounds 1 to 3 each draw from one pool. Any later round falls through to default, which
        // shuffles all three pools and picks a pool at random for each card.
        switch(currentRound){
	        case 1:
	        	Collections.shuffle(firstSequences);
	        	
	        	headerText = getLevelTitle();
	        	tapToContinueText = getString(R.string.level33_tap_to_continue);
	        	maxTime = roundTimeLevel1;
	        	
	        	// Key i takes the sequence at index i-1, so cards 1 to 5 come from five distinct
	        	// sequences of the freshly shuffled pool.
	        	for(i=1;i<cardCount + 1; i++){
	        		roundCards.put(i, pickFromFirstSet(i-1));
	        	}
	        	break;
	        case 2:
	        	Collections.shuffle(secondSequences);
	        	
	        	headerText = getString(R.string.success_congrats);
	        	tapToContinueText = getString(R.string.level33_tap_to_continue);
	        	maxTime = roundTimeLevel2;
	        	
	        	for(i=1;i<cardCount + 1; i++){
	        		roundCards.put(i, pickFromSecondSet(i-1));
	        	}
	        	break;
	        case 3:
	        	Collections.shuffle(thirdSequences);
	        	
	        	headerText = getString(R.string.success_congrats);
	        	tapToContinueText = getString(R.string.level33_tap_to_continue);
	        	maxTime = roundTimeLevel3;
	        	
	        	for(i=1;i<cardCount + 1; i++){
	        		roundCards.put(i, pickFromThirdSet(i-1));
	        	}
	        	break;
	        default:
	        	Collections.shuffle(firstSequences);
	        	Collections.shuffle(secondSequences);
	        	Collections.shuffle(thirdSequences);
	        	
	        	headerText = getString(R.string.success_congrats);
	        	tapToContinueText = getString(R.string.level33_tap_to_continue);
	        	maxTime = roundTimeLevel4;
	        	
	        	for(i=1; i<cardCount + 1; i++){
	        		int pick;
	        		
	        		// nextInt(3) gives 0, 1 or 2. For example, picks 2, 0, 1, 1, 0 give cards from
	        		// the second, third, first, first and third pools, each at that card's own
	        		// index.
	        		pick = random.nextInt(3);
	        		if(pick == 0){
	        			roundCards.put(i, pickFromThirdSet(i-1));
	        		}else if(pick == 1){
	        			roundCards.put(i, pickFromFirstSet(i-1));
	        		}else if(pick == 2){
	        			roundCards.put(i, pickFromSecondSet(i-1));
	        		}else{
	        			roundCards.put(i, pickFromThirdSet(i-1));
	        		}
	        	}
	        	break;
        }
        
        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();
        
        // Clears any lock and hides the wrong marker left from a failed attempt before the round
        // message is shown.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        failScreenReady = false;
	}

	/**
	 * Moves to the next key and shows its two images; called once by nextRound for card 1 and then
	 * by animateToNextCard, so it must not run past cardCount.
	 */
	private void showNextCard() {
		cardIndex++;

		CardFace cardFace = roundCards.get(cardIndex);
		leftImageView.setImageResource(cardFace.leftResId);
		rightImageView.setImageResource(cardFace.rightResId);
		
		// The " \\ " literal yields a single backslash, so the counter reads like 3 \ 5.
		progressCounterTextView.setText(cardIndex + " \\ " + cardCount);
	}
	
	/**
	 * Slides the card views out. The swap to the next card happens only when the question text's
	 * slide-out ends, and input unlocks only when its slide-in ends, so taps stay locked for the
	 * whole 450 ms transition.
	 */
	private void animateToNextCard() {
		cardLayout.startAnimation(createSlideOutAnimation());
		leftImageView.startAnimation(createSlideOutAnimation());
		rightImageView.startAnimation(createSlideOutAnimation());
		
		Animation slideOutAnimation = createSlideOutAnimation();
		
		// Only this instance carries a listener; the other three views get their own copies, so
		// the question text's timing drives the card change.
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				showNextCard();
				
				cardLayout.startAnimation(createSlideInAnimation());
				leftImageView.startAnimation(createSlideInAnimation());
				rightImageView.startAnimation(createSlideInAnimation());
				
				Animation slideInAnimation = createSlideInAnimation();
				
				slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						inputLocked = false;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
				});
				
				questionTextView.startAnimation(slideInAnimation);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
		
		questionTextView.startAnimation(slideOutAnimation);
	}
	
	/**
	 * Shows the failure screen with a message chosen by timedOut: time-is-up after a timeout, the
	 * level's wrong-answer text otherwise.
	 */
	private void showFailScreen(){
		try{
			if(!isAdded()){
				return;
			}
			
			
			if(timedOut){
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			}else{
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			}
			
			// Reset so a later wrong answer after a retry is not reported as a timeout.
			timedOut = false;
		}catch (Throwable ex) {
			Logger.logException(ex, "Level4Fragment setFailedScreen");
		}
	}
	
	/**
	 * Marks the round ended before the bounce starts, so the timer task stops on its next tick and
	 * onClick only routes taps to the fail screen.
	 */
	private void showWrongAnimation(){
		try{
			if(!isAdded()){
				return;
			}
			roundEnded = true;
			
			wrongView.bringToFront();
			
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animator) {
					try{
						if(!isAdded()){
							return;
						}
						
						tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
						
						AnimationHelper.AnimationBuilder dropOutAnimation = AnimationHelper.with(AnimationType.DropOut);
						dropOutAnimation.duration(1500);
						dropOutAnimation.playOn(tapToContinueTextView);
						
						// With no activity the fail screen stays blocked, so taps do nothing.
						if(getActivity() == null){
							failScreenReady = false;
							return;
						}
						
						failScreenReady = true;
					}catch(Throwable ex){
						Logger.logException(ex, "Exception in onAnimationEnd");
					}
					
				}
			});
			
		}catch(Throwable ex){
			Logger.logException(ex, "Exception in animatingWrong in Level4Fragment");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Only a host that implements GameCallback is used; the null check keeps the first
		// assignment when both onAttach overloads run.
		if(callback == null && activity instanceof GameCallback){
			callback = (GameCallback) activity;
		}
	}
	//endregion
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if(callback == null && context instanceof GameCallback){
			callback = (GameCallback) context;
		}
	}
	
	//region CardFace
	private class CardFace{
		private int leftResId;
		private int rightResId;
		private boolean isMatch;
		
		

		public CardFace(int leftResId, int rightResId){
			super();
			this.leftResId = leftResId;
			this.rightResId = rightResId;
			// Two faces match only when both sides use the same drawable id; for example (r1_i1_1,
			// r1_i1_1) matches, while (r1_i1_1, r1_i1_2) does not.
			isMatch = leftResId == rightResId;
		}
		
	}
	//endregion

	//region CardSequence
	private class CardSequence{
		/**
		 * Ordered faces of one puzzle sequence; shuffle reorders the list in place, so the order
		 * left by the last draw carries over to the next.
		 */
		private final List<CardFace> list = new ArrayList<>();
		
		public void add(CardFace cardFace){
			list.add(cardFace);
		}		
		
		/**
		 * Throws if the sequence has no faces; every sequence built here has at least one.
		 */
		public CardFace first(){
			return list.get(0);
		}
		
		public void shuffle(){
			Collections.shuffle(list);
		}
		
	}
	//endregion
	
	//region Starting & Ending Rounds
	@Override
	public void startRound() {
        // Builds the round and shows its intro message; play begins only when nextRound is called,
        // which starts the timer.
        prepareRound();
        
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}
	
	@Override
	public void nextRound() {
		try {
			// The timer restarts from tick 0 for each round, so elapsedTicks at the last correct
			// answer is the time that round took.
			startTimer(0);
			
			showNextCard();
			failScreenReady = false;
			cardLayout.startAnimation(createSlideInAnimation());
			questionTextView.startAnimation(createSlideInAnimation());
			leftImageView.startAnimation(createSlideInAnimation());
			rightImageView.startAnimation(createSlideInAnimation());
			
			inputLocked = false;

		}catch(Throwable ex){
			Logger.reportException(ex, "Exception in nextRound in Level40Fragment", true);
		}
	}
	
	@Override
	public void passRoundWithMaximum(){
		try{
			if(roundScores == null){
				return;
			}
			
			// Stores 65% of the round's limit as its score. For example, 210 ticks gives
			// (int)136.5 = 136, which is below the 70% line used for five stars.
			if(currentRound == 1){
				roundScores.put(1, (int)(roundTimeLevel1 * 0.65));
			}else if(currentRound == 2){
				roundScores.put(2, (int)(roundTimeLevel2 * 0.65));
			}else if(currentRound == 3){
				roundScores.put(3, (int)(roundTimeLevel3 * 0.65));
			}else{
				roundScores.put(4, (int)(roundTimeLevel4 * 0.65));
			}
		}catch(Throwable ex){
			Logger.logException(ex, "Exception in passRoundWithMaximum in Level4Fragment");
		}
	}
	//endregion
	
	//region Starting & Ending Levels
	@Override
	public void restartRound(boolean tryAgain) {
		try{
		
			// With tryAgain, lowering currentRound lets prepareRound's increment replay the same
			// round; otherwise play starts again from round 1.
			if (tryAgain) {
				currentRound--;
			} else {
				currentRound = 0;
			}
	
			roundEnded = false;
			
			startRound();
		}catch(Throwable ex){
			Logger.logException(ex, "Exception in initForTryAgain:");
		}
	}
	
	@Override
    public void onLevelStop(){
		super.onLevelStop();
    }
	
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// The level fails whenever a pause is blocked, and the round text shows which round was in
		// progress.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}
	
	@Override
	public void onRelease(){
		// Clearing callback and setting roundEnded also stops a timer task already scheduled,
		// because it checks roundEnded on each tick.
		releaseViews();
		
		callback = null;
		
		roundEnded = true;
		try{
			if(countdownTimer != null){
				countdownTimer.cancel();
			}
			countdownTimer = null;
		}catch(Throwable ex){
			
		}
	}
	//endregion
	
	//region Stars & Score
	@Override
	public void calculateStars(){
		int totalScore;
		int score;
		
		// Scores are elapsed ticks, so lower is better, and the total of the four limits is the
		// scale; every round 1 to 4 must have a score stored.
		totalScore = roundTimeLevel1 + roundTimeLevel2 + roundTimeLevel3 + roundTimeLevel4;
		score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
		
		starCount = 1;
		
		// With limits totaling 870 ticks, a score of 600 is under 609 (70%) and earns five stars;
		// 700 is under 739.5 (85%) but not under 652.5 (75%), so it earns three; 830 or more earns
		// one.
		if(score < (totalScore * 0.7)){
			starCount = 5;
		}else if(score < (totalScore * 0.75)){
			starCount = 4;
		}else if(score < (totalScore * 0.85)){
			starCount = 3;
		}else if(score < (totalScore * 0.95)){
			starCount = 2;
		}
		
	}
	
	@Override
	public String getExtraMessage() {
		// Any result short of five stars adds the message urging the player to be faster.
		if(starCount < 5){
			return getBeFasterMessage();
		}
		
		return null;
	}
	//endregion
	
	//region Progress Bar & Timer
	private void startTimer(int startTicks) {
		
		// Cancels any previous timer before making a new one, so only one task counts ticks;
		// elapsedTicks starts at startTicks and the bar's max is the round limit.
		inputLocked = false;
		roundEnded = false;
		elapsedTicks = startTicks;		
		progressBar.setMax(maxTime);
		
		if(countdownTimer != null){
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
	                // Runs on the Timer thread. Once roundEnded or the inherited isStopped flag is
	                // set, the task cancels itself, which lets answers, failures and release stop
	                // it.
	                if (roundEnded || isStopped) {
	                    this.cancel();
	                    return;
	                }
	
	                elapsedTicks++;
	
	                progressBar.setProgress(elapsedTicks);
	
	                // Reaching the limit is a timeout. The bar is set to max 1, then filled and
	                // emptied, so it ends up showing empty.
	                if (elapsedTicks >= maxTime) {
	                    this.cancel();
	                    if(!roundEnded){
		                    progressBar.setMax(1);
		                    progressBar.setProgress(1);
		                    progressBar.setProgress(0);
		                    
	    	                Activity activity = getActivity();
	
	    	                if (activity == null) {
	    	                    this.cancel();
	    	                    return;
	    	                }
	
	    	                // The wrong animation touches views, so it runs on the UI thread.
	    	                // roundEnded is checked again there because a last correct tap may
	    	                // have finished the round after this tick.
	    	                activity.runOnUiThread(new Runnable() {
	    	                    @Override
	    	                    public void run() {
	    	                    	if(!roundEnded){
	    	                    		// showWrongAnimation sets roundEnded right away, and
	    	                    		// timedOut is set before the bounce ends, so the fail
	    	                    		// screen can read it.
	    	                    		showWrongAnimation();
	    	                    		timedOut = true;
	    	                    	}
	    	                    }
	    	                });
	                    }
	                }
                }catch(Throwable ex){
    				Logger.logException(ex, "Exception in startTimer");
    			}
            }
        }, 0, tickInterval);
	}
	//endregion
	
	private CardFace pickFromThirdSet(int index) {
		// Shuffles the faces of the sequence at this index and returns the first one, which is a
		// random face of that sequence; the two other pick methods do the same for their pools.
		thirdSequences.get(index).shuffle();
		
		return thirdSequences.get(index).first();
	}

	private CardFace pickFromFirstSet(int index) {
		firstSequences.get(index).shuffle();

		return firstSequences.get(index).first();
	}
	
	private CardFace pickFromSecondSet(int index) {
		secondSequences.get(index).shuffle();

		return secondSequences.get(index).first();
	}
	
	@Override
	public void onClick(View clickedView){
		try{
		if(!isAdded()){
			return;
		}
		// After a failure, taps do nothing until the bounce finishes; after that, any tap opens
		// the fail screen.
		if(roundEnded){
			
			if(failScreenReady){
				showFailScreen();
			}
			
			return;
		}
		
		// Ignores taps while an answer is being handled or a card transition runs, so one card
		// cannot be judged twice.
		if(inputLocked){
			return;
		}
		
		inputLocked = true;
		
		boolean isCorrect = false;
		
		// True claims the two images match and False claims they differ; the answer is right when
		// the claim equals the card's isMatch.
		if(clickedView.getId() == R.id.true_card_view){
			isCorrect = roundCards.get(cardIndex).isMatch;
		}else if(clickedView.getId() == R.id.false_card_view){
			isCorrect = !roundCards.get(cardIndex).isMatch;
		}else{
			// Any other view, such as the root background during play, unlocks input and is
			// ignored.
			inputLocked = false;
			return;
		}
		
		if(isCorrect){
			// A correct answer on card 5 ends the round with elapsedTicks as its score. After
			// round 4 the stars are counted and the success screen is shown; otherwise the next
			// round's message appears.
			if(cardIndex == cardCount){
				roundEnded = true;
				countdownTimer.cancel();
				roundScores.put(currentRound, elapsedTicks);
				
				if(currentRound == totalRounds){
					this.calculateStars();
					
					callback.showSuccessScreen(getExtraMessage(), starCount);
				}else{
					startRound();
				}
			}else{
				// Input stays locked here; the slide-in end in animateToNextCard unlocks it.
				animateToNextCard();
			}
		}else{
			// A wrong answer stops the timer and starts the failure flow that leads, on a later
			// tap, to showFailScreen.
			countdownTimer.cancel();
			showWrongAnimation();
		}
		}catch(Throwable ex){
			Logger.logException(ex, "onClick Level4Fragment");
		}
	}
}
