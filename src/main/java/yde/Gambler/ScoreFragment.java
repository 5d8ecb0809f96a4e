/*
 * Shows a score and a high score in an untitled dialog that closes on any tap. Both values are
 * copied into the saved state and read back in onCreate when the system recreates the dialog, so
 * onCreateView has them in both cases.
 */
package yde.Gambler;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ScoreFragment extends DialogFragment {
    
    public boolean m_bHighScoreInEuro = true;
    /**
     * Set these before the view is created, because they are read only in onCreateView. A
     * dialog that the system rebuilds gets them back from its saved state.
     */
    public Integer m_score = 0;
    public Integer m_highScore = 0;
    int mNum;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before the dialog and its view are built.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (savedInstanceState != null) {
            m_score = savedInstanceState.getInt("score");
            m_highScore = savedInstanceState.getInt("highScore");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("score", m_score);
        outState.putInt("highScore", m_highScore);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.basicscore, container, false);
        
        TextView highscoreCtrl = v.findViewById(R.id.highscorevalue);
        TextView scoreCtrl = v.findViewById(R.id.scorevalue);

        // Both values get the same euro-sign suffix, so a score of 120 shows as "120 €".
        String sMoney = " \u20ac";
        highscoreCtrl.setText( m_highScore.toString() + sMoney );
        scoreCtrl.setText(m_score.toString() + sMoney);
        
        // A tap anywhere on the content dismisses the dialog.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dismiss();
            }
        });
        
        return v;
    }
}
