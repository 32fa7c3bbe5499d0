/*
 * A fragment with a game search box and a button. Pressing the keyboard's Done action hides the
 * keyboard and triggers the same click as the button, which opens GameSearchActivity with the
 * entered term when the text is not blank.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

public class HomeGames extends Fragment {
	
	private EditText searchF;
	private Button button;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_games, container, false);
        
        searchF = (EditText) v.findViewById(R.id.searchBox);
 
        // The keyboard shows a Done action, which the listener below treats as a search.
        searchF.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
 
            @Override
            public boolean onEditorAction(TextView v, int pressed, KeyEvent event) {
            	Timber.d("pressed: "+pressed);
                if(pressed == EditorInfo.IME_ACTION_DONE) {
                	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The button is looked up later in this method, but it is set before any
                    // editor action can arrive.
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
       
        
        button = (Button) v.findViewById(R.id.searchBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Text made only of spaces is ignored; otherwise the text is passed on untrimmed.
            	if (searchF.getText().toString().trim().length() != 0) {
            		Intent intent = new Intent(getActivity(), GameSearchActivity.class);
            		intent.putExtra("searchTerm", searchF.getText().toString());
            		startActivity(intent);
            	}
            }
        });
        
        return v;
	}
    
}
