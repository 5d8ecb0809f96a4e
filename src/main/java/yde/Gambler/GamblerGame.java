/*
 * Holds one game's state: a 7-column board with 9 slots per column and per-cell offsets, the
 * current selection in a 7x3 grid, two upcoming piece pairs, a bonus list, and counters and flags.
 * Pieces come from the hex digits of a selection string, or are random when that string is empty.
 * Every preference key except selections ends in _stPrefix, so several games can be saved side by
 * side in one preference file. Callers construct a game, then Load restores it from preferences,
 * and Save writes it back with the same keys. The copy constructor gives an independent duplicate.
 */
package yde.Gambler;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class GamblerGame
{
	/**
	 * Static, so every game shares one 7x7 size. Board arrays get two extra rows, making 9, and
	 * Save, Load and the copy constructor use the literals 7 and 9 that match this size.
	 */
	public static Point _gameplaySize = new Point(7,7);
	/**
	 * Static and shared by all games. Load copies its entries into the offsets of rows 0 to 6, so
	 * whatever it holds at that moment becomes the offsets.
	 */
	public static float _gamePossibleVerticalPos[] = new float[_gameplaySize.x];
	/**
	 * The starting bound for random pieces, so a new game's random draws fall between 0 and 4.
	 */
	private static Integer INITIAL_VALUE = 5;
	
	private String _stPrefix = "";
	public Integer _MaxPiece = INITIAL_VALUE;
	public Integer _gameplay[][] = new Integer[_gameplaySize.x][_gameplaySize.y+2];
	public float _gameplayOffset[][] = new float[_gameplaySize.x][_gameplaySize.y+2];
	/**
	 * The current selection grid, 7 columns by 3 rows, where -1 marks an empty cell.
	 */
	public Integer _currentSelectionBitmap[][] = new Integer[7][3];
	public Integer _nbPerle = 0;
	public boolean _bCanUndo = false;
	private Random _rand = new Random();
	public ArrayList<Integer> _bonusList = new ArrayList<Integer>();
	public Integer _iCurrentPos = 0;
	public Integer _nextSelection[] = new Integer[2];
	public Integer _nextSelection2[] = new Integer[2];
	public String _moves = "";
	
	public String	m_stSelection = "";
	
	 
	public Boolean m_scoreSaved = false;
	
	/**
	 * The grid is cleared and the bonuses set first, then four NextPiece calls fill the two
	 * upcoming pairs. With a selection string, these calls consume its first four hex digits and
	 * leave _iCurrentPos at 4.
	 */
	public GamblerGame(String stSelection, String stPrefix) {
		m_stSelection = stSelection;
		_stPrefix = stPrefix;
		ClearSelection();
		_bonusList.add(12);
		_bonusList.add(13);
		_bonusList.add(14);
		_nextSelection[0] = NextPiece();
		_nextSelection[1] = NextPiece();
		_nextSelection2[0] = NextPiece();
		_nextSelection2[1] = NextPiece();
	}
	
	/**
	 * Copies into this object's own arrays and list, so later changes to either game leave the
	 * other's board, selection grid and bonuses unchanged.
	 */
	public GamblerGame(GamblerGame aGame, String stPrefix) {
		_stPrefix = stPrefix;
		for (Integer i = 0; i < 7; i++) {
			for (Integer j = 0; j < 9; j++) {
				_gameplay[i][j] = aGame._gameplay[i][j];
				_gameplayOffset[i][j] = aGame._gameplayOffset[i][j];
			}
		}
		for (Integer i = 0; i < _gameplaySize.x; i++) {
			for (Integer j = 0; j < 3; j++) {
				_currentSelectionBitmap[i][j] = aGame._currentSelectionBitmap[i][j];
			}
		}
		
		_nbPerle = aGame._nbPerle;
		_MaxPiece = aGame._MaxPiece;
		_bCanUndo = aGame._bCanUndo;
		_iCurrentPos = aGame._iCurrentPos;
		m_stSelection = aGame.m_stSelection;
		_nextSelection[0] = aGame._nextSelection[0];
		_nextSelection[1] = aGame._nextSelection[1];
		_nextSelection2[0] = aGame._nextSelection2[0];
		_nextSelection2[1] = aGame._nextSelection2[1];
		_moves = aGame._moves;
		for (Integer bonus: aGame._bonusList)
		{
		    _bonusList.add(bonus);		  
		}
	}
	
	
	void Save(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
		for (Integer j = 0; j < 7; j++) {
			for (Integer i = 0; i < 9; i++) {
				// Cell keys are the column, a comma, the row and the prefix, for example "3,5"
				// plus the prefix, and all 63 cells are written.
				final String val = j.toString() + "," + i.toString() + _stPrefix;
				editor.putInt( val, _gameplay[j][i]);
				Log.v("GamblerGame::Save", val + " " + _gameplay[j][i]);
			}
		}
		
		// Only the first two cells in use are stored
		String val = "CurrentSelection0" + _stPrefix;
		for (Integer j = 0; j < 7; j++) {
			for (Integer i = 0; i < 3; i++) {
				// Cells are scanned column by column. The first non-empty cell goes to
				// CurrentSelection0 and every later one to CurrentSelection1, so with cells [3][1]
				// and [4][1] set, each gets its own key.
				if (_currentSelectionBitmap[j][i] != -1) {
					editor.putInt( val, _currentSelectionBitmap[j][i]);
					val = "CurrentSelection1" + _stPrefix;
				}
			}
		}
		editor.putString("moves" + _stPrefix, _moves);
		editor.putInt("Perle" + _stPrefix, _nbPerle);
		editor.putInt("CanUndo" + _stPrefix, _bCanUndo?1:0);
		editor.putInt("ScoreSaved" + _stPrefix, (m_scoreSaved)?1:0);
    	
		editor.putInt("selectionindex" + _stPrefix, _iCurrentPos);
		editor.putInt("NextSelection0" + _stPrefix, _nextSelection[0]);
		editor.putInt("NextSelection1" + _stPrefix, _nextSelection[1]);
		editor.putInt("NextSelection20" + _stPrefix, _nextSelection2[0]);
		editor.putInt("NextSelection21" + _stPrefix, _nextSelection2[1]);
		
		// selections carries no prefix, so all games sharing these preferences share one selection
		// string.
		editor.putString("selections", m_stSelection);
		// Three bonus slots are always written, padded with -1. Load skips -1, so a list of two
		// bonuses comes back as two.
		for (Integer i = 0; i < 3; i++) {
			if (i < _bonusList.size()) {
				editor.putInt("Bonus" + i + _stPrefix, _bonusList.get(i));
			}
			else {
				editor.putInt("Bonus" + i + _stPrefix, -1);
			}
		}
    	
    	editor.apply();
	}	
	
    void Load(SharedPreferences pref) {
		for (Integer j = 0; j < 7; j++) {
			for (Integer i = 0; i < 9; i++) {
				final String val = j.toString() + "," + i.toString() + _stPrefix;
				_gameplay[j][i] = pref.getInt( val, -1);
				Log.v("GamblerGame::Load ", val + " " + _gameplay[j][i]);
				
				// Only rows 0 to 6 get an offset and count toward _MaxPiece. _MaxPiece only grows:
				// if the highest stored value is 7 it becomes 7, and random draws then range over
				// 0 to 6, while missing cells read as -1 and never raise it.
				if (i < 7) {
					_gameplayOffset[j][i] = _gamePossibleVerticalPos[i];
					_MaxPiece = Math.max(_gameplay[j][i], _MaxPiece);
				}
			}
		}
		m_stSelection = pref.getString("selections", "");
		_nextSelection[0] = pref.getInt("NextSelection0" + _stPrefix, -1);
		_nextSelection[1] = pref.getInt("NextSelection1" + _stPrefix, -1);
		_nextSelection2[0] = pref.getInt("NextSelection20" + _stPrefix, -1);
		_nextSelection2[1] = pref.getInt("NextSelection21" + _stPrefix, -1);
		_moves = pref.getString("moves" + _stPrefix, "");
		
		// The two saved selection cells always return to the fixed positions [3][1] and [4][1],
		// whichever cells they were saved from, and a stored -4 is read back as empty.
		_currentSelectionBitmap[3][1] = pref.getInt("CurrentSelection0" + _stPrefix, -1);
		_currentSelectionBitmap[4][1] = pref.getInt("CurrentSelection1" + _stPrefix, -1);
		if (_currentSelectionBitmap[3][1] == -4)
			_currentSelectionBitmap[3][1] = -1;
		if (_currentSelectionBitmap[4][1] == -4)
			_currentSelectionBitmap[4][1] = -1;
		_nbPerle = pref.getInt("Perle" + _stPrefix, 0);
		// A missing CanUndo key defaults to true, and a missing ScoreSaved key defaults to false.
		_bCanUndo = (pref.getInt("CanUndo" + _stPrefix, 1) != 0);
		m_scoreSaved = (pref.getInt("ScoreSaved" + _stPrefix, 0) != 0);
		Map<String, ?> currentPref = pref.getAll();
		// Bonuses are replaced only when the preferences hold anything at all, so on a first run
		// the constructor's three bonuses stay.
		if (!currentPref.isEmpty())
		{
			_bonusList.clear();
			for (Integer iBonus = 0; iBonus < 3; iBonus++) {
				Integer bonus = pref.getInt("Bonus" + iBonus + _stPrefix, -1);
				if (bonus != -1) {
					_bonusList.add(bonus);
				}
			}
		}
		_iCurrentPos = pref.getInt("selectionindex" + _stPrefix, 0);
    }    

    void ClearSelection() {
		for (Integer j = 0; j < 7; j++) {
			for (Integer i = 0; i < 3; i++) {
				_currentSelectionBitmap[j][i] = -1;
			}
		}    	
    }
    
    
    // Takes the next hex digit of the selection string, or a random piece when there is none
    int NextPiece() {
    	int ret = 0;
    	if (m_stSelection == null || m_stSelection.length() == 0) {
    		ret = _rand.nextInt(_MaxPiece);
    	}
    	else {
    		// The digit at _iCurrentPos is read as hex and the position advances: with "3A0" and
    		// position 1, "A" gives 10 and the position becomes 2. Reading past the end throws
    		// StringIndexOutOfBoundsException, and a non-hex character throws
    		// NumberFormatException.
    		_iCurrentPos += 1;
    		ret = Integer.parseInt(m_stSelection.substring(_iCurrentPos-1, _iCurrentPos), 16);
    	}
    	return ret;
    }


}
