/*
 * Holds one poll's options and vote counts and builds two alternative Android views for it: a
 * select view where the user picks an option and votes, and a result view with a proportional bar
 * and percentage per option. setContext must run before either view is built. It supplies the
 * activity, creates the four buttons that every rebuild reuses, and measures the screen width used
 * as the full bar length. Button clicks flip viewState and hand the work back to the activity
 * through pollViewNotifyChange or startPollAction. Poll data, the selection and the flags travel
 * through a Parcel, but the activity, views and buttons do not, so setContext is needed again
 * after unparceling.
 */
package com.ixnenor.gameflux;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import timber.log.Timber;

public class PollItem implements ItemModel,Parcelable{
	private ThreadActivity ctx;
	/**
	 * Tells which of the two views is current; setViewState allows only VIEW_RESULTS or
	 * VIEW_SELECT, though readFromParcel takes back whatever int was stored.
	 */
	private int viewState;
	private final int BAR_HEIGHT_SIZE = 10;
	/**
	 * Full bar length in pixels, taken from the screen width in setContext; it stays zero until
	 * then.
	 */
	private int BAR_MAX_SIZE;
	private LinearLayout selectView,resultView;
	/**
	 * voteLabels and voteCounts are parallel lists: index i of each describes the same option, and
	 * selectedPos and voteCompletePos index into them.
	 */
	private final ArrayList<String> voteLabels = new ArrayList<String>();
	private final ArrayList<Integer> voteCounts = new ArrayList<Integer>();
	public String title = "";	
	/**
	 * Running sum of voteCounts, kept in step by addOption and setVoteCount so percentages need no
	 * re-sum.
	 */
	private int totalVoteCnt = 0;
	/**
	 * Option the user picked in the dialog, or -1 for none; the Vote button stays disabled while
	 * it is negative.
	 */
	public int selectedPos = -1;
	/**
	 * Option drawn in bold with a star in the result view, or -1 for none.
	 */
	public int voteCompletePos = -1;
	Button btnShowOptions, btnShowResult, btnVote,btnShowSelect;
	/**
	 * When true, the result view drops its Show Options button.
	 */
	public boolean alreadyVotedState = false;
	// state to track whether or not results have been loaded
	public boolean loadedResultsState;
	
	public final static int VIEW_RESULTS = 1;
	public final static int VIEW_SELECT = 2;
	
	PollItem() {
		viewState = VIEW_SELECT;
	}
	
	public PollItem(Parcel in) {
		this();
		readFromParcel(in);
	}
	
	public void setContext(Context ctx) {
		// The cast throws ClassCastException unless the context is a ThreadActivity, whose
		// callbacks the click handlers need.
		this.ctx = (ThreadActivity)ctx;
		// The buttons are created once here and reused by every rebuild, which is why
		// getSelectView detaches them from any earlier row.
		btnShowOptions = new Button(this.ctx);
        btnShowResult = new Button(this.ctx);
        btnShowSelect = new Button(this.ctx);
        btnVote = new Button(this.ctx);

        
        final WindowManager windowmanager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize needs API 13, so older devices fall back to getWidth for the same width
        // in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowmanager.getDefaultDisplay().getSize(size);
            BAR_MAX_SIZE = size.x;
        }
        else {
            BAR_MAX_SIZE = windowmanager.getDefaultDisplay().getWidth();
        }

	}
	
	public void addOption(String str) {
		this.addOption(str, 0);
	}
	
	public void addOption(String title, int cnt) {
		// Negative counts are clamped to 0, so the total and the percentages never go below zero.
		if (cnt < 0) {
			cnt = 0;
		}
		// Labels may carry HTML entities or tags, and fromHtml reduces them to plain text; for
		// example "a &amp; b" becomes "a & b".
		this.voteLabels.add(Html.fromHtml(title).toString());
		this.voteCounts.add(cnt);
		totalVoteCnt += cnt;
	}
	
	public int getViewState() {
		return viewState;
	}
	
	public void setViewState(int state) {
		// Any value other than the two view constants falls back to VIEW_SELECT, so
		// setViewState(7) leaves VIEW_SELECT.
		viewState = VIEW_SELECT;
		if (state == VIEW_SELECT || state == VIEW_RESULTS) {
			viewState = state;
		}
	}

	/**
	 * Builds or reuses the result view. A first call or needsRebuild forces a fresh build, and so
	 * does an empty layout such as clearResultView leaves. On every call the Show Options button
	 * is then added or removed on its own to match alreadyVotedState.
	 */
	@SuppressLint("InlinedApi")
	public LinearLayout getResultView(boolean needsRebuild) {
		if (resultView == null) {
			resultView = new LinearLayout(this.ctx);
			resultView.setOrientation(LinearLayout.VERTICAL);
			needsRebuild = true;
		}
		if (needsRebuild || resultView.getChildCount() == 0) {
			Timber.d("generating new Result View");
			Timber.d("Current Totle Vote Count:"+this.totalVoteCnt);
			Timber.d("voteCompletePos:"+this.voteCompletePos);
			resultView.removeAllViews();
			for (int i = 0, Cnt = voteLabels.size(); i < Cnt; i++) {
				// Gives this option's share as a fraction from 0 to 1, so counts 3 and 1 give 0.75
				// and 0.25. With no votes at all every option gets 0 instead of a division by
				// zero.
				double percent = totalVoteCnt > 0 ? (double)voteCounts.get(i) / (double)totalVoteCnt : 0.0;
				
				// first bar is the scale bar
			    View bar = new View(ctx);
			    bar.setBackgroundResource(R.drawable.horizontal_progress_bar_bg);

			    // The background bar always spans the full measured width and serves as the scale
			    // for the foreground bar.
			    RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(BAR_MAX_SIZE, BAR_HEIGHT_SIZE);
			    barParams.setMargins(10, 15, 10, 0);

				// second bar is the foreground showing this option's share
			    int fgId = 1234567890;
			    View barFg = new View(ctx);
			    barFg.setId(fgId);
			    barFg.setBackgroundResource(R.drawable.horizontal_progress_bar_fg);
			    // For example, a 1080-pixel screen and a share of 0.75 give 810. A zero share
			    // would give 0, so the width is raised to 1 pixel.
			    int barWidth = (int)(BAR_MAX_SIZE * percent);
			    if (barWidth < 1) {
			    	barWidth = 1;
			    }
			    RelativeLayout.LayoutParams barParams2 = new RelativeLayout.LayoutParams(barWidth, BAR_HEIGHT_SIZE);
			    barParams2.setMargins(10, 15, 10, 0);
			    
			    // score % display
			    TextView score = new TextView(ctx);
			    score.setId(123456); 
			    // "#.#" keeps at most one decimal, so 1/3 shows as 33.3% and 0.5 as 50%.
			    DecimalFormat df = new DecimalFormat("#.#");
			    String percentDisplay;
			    // The two ends are written out directly, so 0 and 1 show as plain 0% and 100%.
			    if (percent <= 0.0) {
			    	percentDisplay = "0%";
			    }else if (percent >= 1.0) {
			    	percentDisplay = "100%";
			    }else {
			    	percentDisplay = df.format(percent*100.0) + "%";
			    }
			    score.setText(percentDisplay);
			    score.setTextSize(14);
			    RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT,
			    		RelativeLayout.LayoutParams.WRAP_CONTENT );
			    scoreParams.setMargins(10, 0, 0, 0);
			    score.setPadding(0, 0, 10, 0);
			    // place the score display below the foreground bar
			    scoreParams.addRule(RelativeLayout.BELOW,fgId);


			    // descriptor of each option
			    TextView desc = new TextView(ctx);
			    desc.setText(voteLabels.get(i));
			    desc.setTextSize(14);
			    RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT,
			    		RelativeLayout.LayoutParams.WRAP_CONTENT );
			    descParams.setMargins(0, 0, 0, 0);
			    // place below the fg bar, to the right of the score
			    descParams.addRule(RelativeLayout.BELOW,fgId);
			    // Uses the id given to the score view, so the label sits to the right of the
			    // percentage.
			    descParams.addRule(RelativeLayout.RIGHT_OF, 123456);

			    // container layout holding the bars and labels of one option
			    RelativeLayout relleft = new RelativeLayout(ctx);
			    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    relParams.setMargins(10, 10, 10, 10);
			    relleft.setLayoutParams(relParams);
			    
			    // set the text view as bold face typeface, and append the star to symbol winner
			    if (voteCompletePos == i) {
				    desc.setTypeface(null,Typeface.BOLD);
				    score.setTypeface(null,Typeface.BOLD);
				    
				    // &#9733; is an HTML star entity, and fromHtml turns it into the character.
				    String winPerc = "&#9733; " + percentDisplay;
				    score.setText(Html.fromHtml(winPerc));
			    }
			    relleft.addView(bar,barParams);
			    relleft.addView(barFg,barParams2);
			    relleft.addView(score,scoreParams);
			    relleft.addView(desc,descParams);
			    resultView.addView(relleft);
			    
			}
			// add the title at the top
			TextView title_tv = new TextView(ctx);
			title_tv.setText(Html.fromHtml("Poll: "+title));
			title_tv.setTextSize(16);
			title_tv.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT,1);
			titleParams.setMargins(5, 5, 5, 5);
			resultView.addView(title_tv,0,titleParams);
		}
		// add or remove the Show Options Button
		View btnParentView = resultView.findViewById(7583759);
		// A voted poll loses the button, and an unvoted one gets it only while it is absent, so
		// repeated calls never add it twice.
		if (alreadyVotedState && btnParentView != null) {
			resultView.removeView(btnShowSelect);
		}
		else if (! alreadyVotedState && btnParentView == null ) {
			LinearLayout.LayoutParams btnSelectParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			btnShowSelect.setText("Show Options");
			btnShowSelect.setId(7583759);
			
		    btnShowSelect.setOnClickListener(new OnClickListener() {
	            @Override
				public void onClick(View v) {
	                //... Monkey with the viewState
	            	if (viewState == VIEW_SELECT) {
		            	//... switch to Result View
	            		viewState = VIEW_RESULTS;
	            	}
	            	else if (viewState == VIEW_RESULTS) {
		            	//... switch to Select View
	            		viewState = VIEW_SELECT;
	            	}
	            	// The activity is told to redraw, which picks up the changed viewState.
	            	ctx.pollViewNotifyChange();
	            }
	     	});

		    
			resultView.addView(btnShowSelect,btnSelectParams);
		}

		return resultView;
	}
	
	/**
	 * Empties the result view but keeps the layout object; the next getResultView then sees zero
	 * children and rebuilds.
	 */
	public void clearResultView() {
		Timber.d("clearResultView called (1/2)");
		if ( resultView != null ) {
			Timber.d("clearing Result View (2/2)");
			resultView.removeAllViewsInLayout();
		}
	}
	
	/**
	 * Builds a new select view when asked or when none exists yet, and otherwise returns the
	 * cached one unchanged. The layout is a bold title over a row of Option, Results and Vote
	 * buttons. Each rebuild registers the click handlers again on the same button objects.
	 */
	public LinearLayout getSelectView(boolean needsRebuild) {
		if (selectView == null ) {
			needsRebuild = true;			
		}
		if (needsRebuild) {
			Timber.d("generating new Select View");

			// the title goes at the top
			TextView title_tv = new TextView(ctx);
			title_tv.setText("Poll: "+title);
			title_tv.setTextSize(16);
			title_tv.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT,1);
			titleParams.setMargins(5, 5, 5, 5);

		    btnShowResult.setText("Results");
		    LinearLayout.LayoutParams btnResultParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		    btnShowResult.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                //... Monkey with the viewState
	            	if (viewState == VIEW_SELECT) {
		            	//... switch to Result View
	            		viewState = VIEW_RESULTS;
	            	}
	            	else if (viewState == VIEW_RESULTS) {
		            	//... switch to Select View
	            		viewState = VIEW_SELECT;
	            	}
	            	// Fetching results is left to the activity's task, which gets this poll as its
	            	// target.
	            	ctx.startPollAction(ThreadActivity.TaskFragment.ACT_POLL_RESULTS,PollItem.this);
	            	Timber.d("btnResult pressed switching views to: "+viewState);
	            }
	     	});
		    
		    btnVote.setText("Vote");
		    // Vote starts enabled only if an option is already chosen, for example one restored
		    // from a Parcel.
		    if (selectedPos >= 0) {
		    	btnVote.setEnabled(true);
		    } else {
		    	btnVote.setEnabled(false);
		    }
		    LinearLayout.LayoutParams btnGoParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		    btnVote.setOnClickListener(new OnClickListener() {
			    	@Override
		            public void onClick(View v) {
			    		Timber.d("Vote onClick; selectedPos:"+selectedPos);
			    		// Checked again at click time; the toast covers a press made with nothing
			    		// selected.
			    		if (selectedPos >= 0) {
			                //... Submit the vote
			            	ctx.startPollAction(ThreadActivity.TaskFragment.ACT_POLL_VOTE,PollItem.this);
			            }
			            else {
							Toast.makeText(ctx, "Please Select an Option", Toast.LENGTH_SHORT).show();
			            }
		            }
		    });
		    
		    // option button opens a dialog with a list of the options
		    String optionVal = "None";
		    // The button text shows any earlier choice, so a rebuild keeps displaying it.
		    if (selectedPos >= 0) {
		    	optionVal = voteLabels.get(selectedPos);
		    }
		    btnShowOptions.setSingleLine(true);
		    btnShowOptions.setText("Option: "+optionVal);
		    LinearLayout.LayoutParams optsParams = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
		    btnShowOptions.setOnClickListener(new OnClickListener() {
	            @SuppressLint("InlinedApi")
				@Override
	            public void onClick(View v) {
	                //... Show a custom dialog to get selectedPos info
	            	final Dialog dialog = new Dialog(ctx);
	            	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            	dialog.setContentView(R.layout.dialog_spinner);
	            	LayoutParams layoutParams = dialog.getWindow().getAttributes();
	            	// The dialog is widened to the full window width.
	            	layoutParams.width = LayoutParams.MATCH_PARENT;
	            	dialog.getWindow().setAttributes(layoutParams);
	            	dialog.setCanceledOnTouchOutside(true);
	            	
	        		((TextView)dialog.findViewById(R.id.textView1)).setText("Poll: "+title);
	            	ListView lv = (ListView)dialog.findViewById(R.id.listView1);
	            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
	            			android.R.layout.simple_list_item_1, voteLabels);
	            	lv.setAdapter(adapter);
	            	adapter.notifyDataSetChanged();
	            	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					       	@Override
					        public void onItemClick(AdapterView<?> parent, View view,
					                int position, long id) {
					        	// The clicked position is taken as the option index because the
					        	// list shows voteLabels in order.
					        	selectedPos = position;

				        		String optionVal = "None";
				        		if (selectedPos >= 0) { 
				        			optionVal = voteLabels.get(selectedPos);
				        			btnVote.setEnabled(true);
				        		}
	        					Timber.d("new selectedPos:"+selectedPos);
					            btnShowOptions.setText("Option: "+optionVal);
					            dialog.dismiss();
					        }
					  });
		        	dialog.show();
	            }
	     	});
	    	// Build the Operation Row of the View; the shared buttons leave the old row first
	    	if (btnVote.getParent() != null) ((ViewGroup) btnVote.getParent()).removeAllViews();
	    	// A fresh layout is made on each rebuild; the row of a previously returned select view
	    	// is left empty, because the line above removed all its buttons.
	    	selectView = new LinearLayout(ctx);
    		selectView.setOrientation(LinearLayout.VERTICAL);
    		LinearLayout ropView = new LinearLayout(ctx);	    	
	    	ropView.addView(btnShowOptions, optsParams);
	    	ropView.addView(btnShowResult, btnResultParams);
	    	ropView.addView(btnVote, btnGoParams);
    	   	// Now build the selectView
    		selectView.addView(title_tv,titleParams);
    	   	selectView.addView(ropView);

		}
		return selectView;
	}
	
	
	public void setVoteCount( int pos, int cnt ) {
		if (cnt < 0) {
			cnt = 0;
		}
		
		// Adjusts the total by the change alone: a total of 10, an old count of 4 and a new count
		// of 6 give 10 - 4 + 6 = 12. An out-of-range pos throws from ArrayList.get.
		totalVoteCnt = totalVoteCnt - voteCounts.get(pos) + cnt;
		voteCounts.set(pos, cnt);
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	private void readFromParcel(Parcel in) {
		this.title = in.readString();
		this.totalVoteCnt = in.readInt();
		this.selectedPos = in.readInt();
		this.voteCompletePos = in.readInt();
		this.alreadyVotedState = in.readInt() > 0;
		this.loadedResultsState = in.readInt() > 0;
		this.viewState = in.readInt();
		// The lists are read into the empty lists created by the field initializers, which run
		// through this() before this method.
		in.readList(this.voteLabels,null);
		in.readList(this.voteCounts,null);
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeInt(this.totalVoteCnt);
		dest.writeInt(this.selectedPos);
		dest.writeInt(this.voteCompletePos);
		// Booleans travel as 1 or 0 and are read back with > 0.
		dest.writeInt( this.alreadyVotedState ? 1 : 0 );
		dest.writeInt( this.loadedResultsState ? 1 : 0 );
		dest.writeInt( this.viewState );
		dest.writeList(this.voteLabels);
		dest.writeList(this.voteCounts);
	}

	public static final Parcelable.Creator<PollItem> CREATOR = new Parcelable.Creator<PollItem>() {
		public PollItem createFromParcel(Parcel in) {
			return new PollItem (in);
		}
		
		public PollItem[] newArray(int size) {
			return new PollItem[size];
		}
	};
	
	

}
