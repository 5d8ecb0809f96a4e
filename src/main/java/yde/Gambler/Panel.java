/*
 * A falling-pair matching game drawn as a custom Android View on a seven-column board. init cuts
 * sprites out of atlas bitmaps, using the rectangles listed in paired XML resources, and computes
 * the layout in units of a 320-wide screen; it also restores a saved game. Key and touch input
 * move, rotate and drop the two-piece selection held in _game. drop writes the pieces into the
 * board and starts MoveHandler, which animates the fall step by step, then clears groups of three
 * or more equal pieces (merging them into the next tier), compacts the columns and repeats. When
 * nothing more matches, MoveHandler re-enables input, checks for game over and deals the next
 * pair. init must run before the first onDraw, and _anActi must be set before a game can end.
 */
package yde.Gambler;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Panel extends View{
			/**
			 * Activity used by EndGame for its fragment manager, its preferences and its
			 * application object, so it must be assigned before a game can end.
			 */
			GamblerActivity _anActi;
		/**
		 * Background cut from the "fond" frame and scaled to the view width, keeping the frame's
		 * aspect ratio; onDraw paints it first.
		 */
		private Bitmap _scratch;
	
	
	/**
	 * Play area kept at a 3:4 width-to-height shape; m_ratio is m_width/320 and scales every
	 * layout constant written in 320-wide units, for example 2.0 for a width of 640.
	 */
	int		m_width;
	int		m_height;
	float	m_ratio;
	
	
	/**
	 * True while MoveHandler is animating and resolving a drop; key input and gestures are ignored
	 * until the cascade finishes.
	 */
	boolean		_bDisableGame=false;


	/**
	 * Drives the fall animation and the match cascade by posting delayed messages to itself.
	 */
	private 	MoveHandler mMoveHandler = new MoveHandler();

	/**
	 * Raw screen position where the current gesture started; it is reset after each recognised
	 * swipe step, so a long drag produces several column moves.
	 */
	float		_StartMoveX=0;
	float		_StartMoveY=0;

	/**
	 * _allowRotate is cleared once a gesture turns into a swipe, so lifting the finger does not
	 * also rotate; _disableDrop stops a second drop within the same gesture and is cleared on
	 * ACTION_UP.
	 */
	boolean		_allowRotate=true;
	boolean		_disableDrop=false;

/**
 * m_ratio is still 0 when this initializer runs, so the undo ticket starts at x 0; onDraw then
 * slides it between -66*m_ratio and 0.
 */
float currentPosX=-66*m_ratio;



	/**
	 * Filled from integer resources in init; _SCROLLOFFSET is the number of pixels a piece falls
	 * per animation step, scaled by m_ratio.
	 */
	private Integer _DELAY;					// in msec
	private Integer _MOVEDELAY;				// in msec
	private Integer _SCROLLOFFSET;


	/**
	 * Indices 0 to 11 are the piece tiers, 12 and 13 the dynamite (13 is the same frame rotated 90
	 * degrees), 14 the bomb and 15 the "lingo" marker drawn for pearls.
	 */
	private 	Integer _NBELEMENT=12;			// possible element B , R ...
	private 	Bitmap[] _element = new Bitmap[_NBELEMENT+4];
	/**
	 * Slots 0 to 9 hold digit sprites from the common atlas; slot 10 comes from the euros atlas
	 * and is drawn to the right of the score.
	 */
	private 	Bitmap[] _scoreelement = new Bitmap[11];

		private Paint	_paint;


	/**
	 * The prefix is passed as the second constructor argument of every undo copy, while the live
	 * game gets an empty string.
	 */
	private String	m_stUndoPrefix="_Undo";
	public GamblerGame _game = new GamblerGame("","");
	private GamblerGame _undoGame=new GamblerGame("",m_stUndoPrefix);
	public Integer  _score = 0;
	
	/**
	 * Tier i is worth 3^i, so a merge keeps the score: three tier-1 pieces (3 each, 9 in total)
	 * become one tier-2 piece worth 9.
	 */
	private Integer[]	_pieceValue = {1,3,9,27,81,243,729,2187,6561,19683,59049,177147}; // 3puissancei

	/**
	 * Y positions of the selection rows: index 0 high, 1 middle and 2 low, read from dimension
	 * resources in init.
	 */
	private float[] _currentSelectionPossibleVerticalPos = new float[3];
	/**
	 * X of each column, computed in init as m_width/8*(i+0.5) with integer division by 8; for a
	 * width of 640, column 0 is at 40 and column 6 at 520.
	 */
	private float[] _gamePossibleHorizontalPos = new float[7];
	private float _scoreX,_scoreY,_scoreSize;
	/**
	 * Destination rectangles into which onDraw scales the two preview pieces.
	 */
	private Rect _nextSelectionRect0 = new Rect(),_nextSelectionRect1 = new Rect();

		ImageView	_imageView;
		private Bitmap	_highlight;
		private Bitmap	_undoTicket;
		private Bitmap	_bonus,_disableBonus;
	private float _bonusX=0,_bonusY=0;
	/**
	 * X positions of the three "stop" overlays; _bonusZone holds the tap rectangles built from
	 * these same positions, so a zone coincides with its overlay. Zone 0 maps to bonus 12, zone 1
	 * to 14 and zone 2 to 13.
	 */
	private float[] _disableBonusX=new float[3];
	private Rect[] _bonusZone=new Rect[3];
	private float _disableBonusY=0;

	/**
	 * Set by a tap on the top bonus area and cleared by the next ACTION_UP, whether or not that
	 * tap chose a bonus.
	 */
	private boolean	_bDisplayBonus=false;
	
	
	private boolean	_bEndGame;
	
	
	/**
	 * Swipe distances in pixels; init replaces them with width/12 and m_height/5.
	 */
	private float m_X_SCROLL_THRESHOLD=40f;
	private float m_Y_SCROLL_THRESHOLD=100;
	
	
	
	/**
	 * Start timestamp and number of saves, stored in preferences by Save and passed to PixelTree
	 * at the end of the game.
	 */
	public String m_stStart;
	public int m_iLoad;

	
	Integer m_KeyDown;
	
		/**
		 * Both constructors only stamp the start time; sizes and bitmaps are left for init.
		 */
		public Panel(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	    m_stStart=sdf.format(new Date());
	    m_iLoad = 0;
	  }


	    /**
	     * Reads events after a "string" start tag up to its end tag, parsing text shaped like
	     * "{{x, y}, {w, h}}" into a Rect. If the text does not split into five parts, or the
	     * document ends first, an empty Rect is returned.
	     */
	    public Rect ExtractFromDict(XmlPullParser xp) throws XmlPullParserException, IOException
	    {
	    	Rect ret=new Rect();
	        int eventType =xp.next();
	        while (eventType != xp.END_DOCUMENT) {
	        	if(eventType == xp.START_TAG) {
	                System.out.println("Start tag "+xp.getName());
	            } else if(eventType == xp.END_TAG) {
	                System.out.println("End tag "+xp.getName());
	                return ret;
	            } else if(eventType == xp.TEXT) {
	                System.out.println("Text "+xp.getText());
		            // Splitting "{{12, 34}, {56, 78}}" on braces, commas and spaces gives a
		            // leading empty string plus four numbers, so left is 12, top 34, right 68 and
		            // bottom 112.
		            String[]  res = xp.getText().split("[{}, ]+");
		            if( res.length==5){
		            	ret.top=Integer.parseInt(res[2]);
		            	ret.left=Integer.parseInt(res[1]);
		            	ret.right=ret.left+Integer.parseInt(res[3]);
		            	ret.bottom=ret.top+Integer.parseInt(res[4]);
		            }

	            }
		        eventType=xp.next();
	        }
	        return ret;
	    }
	    

	public Panel(Context context) {
	    super(context);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	    m_stStart=sdf.format(new Date());
	    m_iLoad = 0;
	  }

	/**
	 * Fixes the play size, loads four atlases (background, euros, common, bonus), computes the
	 * layout positions, then restores the saved game from pref. Each atlas is parsed the same way:
	 * the text of a "key" tag names a sprite, and the following "string" tag gives its rectangle
	 * in the atlas.
	 */
	public void init(int heigth, int width, SharedPreferences pref) {

		_paint=new Paint();
		_paint.setFilterBitmap(true);
		m_width=width;
		
		// 4/3 ratio ?
		m_height=m_width*4/3;
		// Both thresholds are derived before the height clamp below, from the requested width and
		// the 4:3 height.
		m_X_SCROLL_THRESHOLD=width/12;

		m_Y_SCROLL_THRESHOLD=m_height/5;
		
		
		// Shrinks the width when the 4:3 height does not fit. For example, width 720 and height
		// 900 give a wanted height of 960, which is over 900, so the height becomes 900 and the
		// width 675.
		if( m_height  > heigth){
			m_height=heigth;
			m_width=m_height*3/4;
		}
		
		m_ratio=m_width/320f;		
		Bitmap atlas=null;
		float ratioIOS;
		int id,id2;
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		
		// Only a width of exactly 1200 picks the tablet atlases; ratioIOS scales atlas pixel sizes
		// against a 1536-wide or 640-wide reference.
		if( m_width==1200){
			id=R.drawable.fond2x_ipad;
			id2=R.xml.fond2x_ipad;
			ratioIOS=m_width/1536f;
		}
		else {
			id=R.drawable.fond2x_iphone;
			id2=R.xml.fond2x_iphone;
			ratioIOS=m_width/640f;
			}
	    
        String currentKey = "";
	    XmlResourceParser aXmlparser = getResources().getXml(id2);
        XmlPullParser xp=aXmlparser;
        atlas = BitmapFactory.decodeResource(getResources(), id);
	  try {
		    int eventType = xp.getEventType();
		    while (eventType != xp.END_DOCUMENT) {
		        if(eventType == xp.START_DOCUMENT) {
		            System.out.println("Start document");
		        } else if(eventType == xp.START_TAG) {
		        	String tag=xp.getName();
		            System.out.println("Start tag "+xp.getName());
		            if( "key".equals(tag)){
					    // Starts at the key's own START_TAG and walks to its END_TAG. Text equal
					    // to "frame" is skipped, so currentKey keeps the sprite name while its
					    // nested frame string is read.
					    while (eventType != xp.END_DOCUMENT) {
					    	if(eventType == xp.END_TAG) {
					            System.out.println("End tag "+xp.getName());
					            break;
					        }else if(eventType == xp.TEXT) {
					            System.out.println("Text "+xp.getText());
					            if( ! "frame".equals(xp.getText())){
					            	currentKey=xp.getText();
					            }
					        }

					        eventType=xp.next();
					    }
		            }
		            
		            if("string".equals(tag)){
		            	Rect aRect=ExtractFromDict(xp);
		            	
		            	if( "fond".equals(currentKey)){
		            		// Crops the frame, then scales it to m_width wide with the height in
		            		// proportion.
		            		_scratch=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            		_scratch=Bitmap.createScaledBitmap(_scratch, m_width, m_width*aRect.height()/aRect.width(), true);
		            	}
		            }

		        } else if(eventType == xp.END_TAG) {
		            System.out.println("End tag "+xp.getName());
		            
		        } else if(eventType == xp.TEXT) {
		            System.out.println("Text "+xp.getText());
		            	
		        }
		        eventType=xp.next();
		    }
		
	  } catch (XmlPullParserException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	    aXmlparser.close();


	    // euros
		if(m_width==1200){
			id=R.drawable.euros2x_ipad;
			id2=R.xml.euros2x_ipad;
		}
		else {
			id=R.drawable.euros2x_iphone;
			id2=R.xml.euros2x_iphone;
			}
	    
	    
	    aXmlparser = getResources().getXml(id2);
        xp=aXmlparser;
        atlas = BitmapFactory.decodeResource(getResources(), id);
	  try {
		    int eventType = xp.getEventType();
	        currentKey = new String();
		    while (eventType != xp.END_DOCUMENT) {
		        if(eventType == xp.START_DOCUMENT) {
		            System.out.println("Start document");
		        } else if(eventType == xp.START_TAG) {
		        	String tag=xp.getName();
		        	int height=28;
		            System.out.println("Start tag "+xp.getName());
		            if( "key".equals(tag)){
					    while (eventType != xp.END_DOCUMENT) {
					    	if(eventType == xp.END_TAG) {
					            System.out.println("End tag "+xp.getName());
					            break;
					        }else if(eventType == xp.TEXT) {
					            System.out.println("Text "+xp.getText());
					            if( ! "frame".equals(xp.getText())){
					            	currentKey=xp.getText();
					            }
					        }
					        eventType=xp.next();
					    }
		            }
		            
		            if("string".equals(tag)){
		            	Rect aRect=ExtractFromDict(xp);
		            	
		            	// Keys such as "element-N" fill _element[N] at 40*m_ratio square; any
		            	// other two-part "score-..." key fills slot 10.
		            	String[] c = currentKey.split("[-]+");
		            if(( c.length==2 )&&("element".equals(c[0]))){
			            	_element[Integer.parseInt(c[1])]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
			            	_element[Integer.parseInt(c[1])]=Bitmap.createScaledBitmap(_element[Integer.parseInt(c[1])], (int)(40*m_ratio), (int)(40*m_ratio), true);
		            	}
		            else if(( c.length==2 )&&("score".equals(c[0]))){
		            	_scoreelement[10]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            	_scoreelement[10]=Bitmap.createScaledBitmap(_scoreelement[10], (int)(19*m_ratio), (int)(height*m_ratio), true);
		            	}
		            }

		        } else if(eventType == xp.END_TAG) {
		            System.out.println("End tag "+xp.getName());
		            
		        } else if(eventType == xp.TEXT) {
		            System.out.println("Text "+xp.getText());
		            	
		        }
		        eventType=xp.next();
		    }
		
	  } catch (XmlPullParserException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	    aXmlparser.close();
	    
	    
	    
	    // common
		if(m_width==1200){
			id=R.drawable.common2x_ipad;
			id2=R.xml.common2x_ipad;
			// The middle overlay is centred and the outer ones sit 215 (tablet) or 110 (phone)
			// atlas pixels to either side. For phone width 640, ratioIOS is 1, giving 282.5, 172.5
			// and 392.5.
			_disableBonusX[1]=(m_width-150*ratioIOS)/2;
			_disableBonusX[0]=_disableBonusX[1]-215*ratioIOS;
			_disableBonusX[2]=_disableBonusX[1]+215*ratioIOS;
		}
		else {
			id=R.drawable.common2x_iphone;
			id2=R.xml.common2x_iphone;
			_disableBonusX[1]=(m_width-75*ratioIOS)/2;
			_disableBonusX[0]=_disableBonusX[1]-110*ratioIOS;
			_disableBonusX[2]=_disableBonusX[1]+110*ratioIOS;
			}
	    
	    
	    aXmlparser = getResources().getXml(id2);
        xp=aXmlparser;
        atlas = BitmapFactory.decodeResource(getResources(), id);
	  try {
		    int eventType = xp.getEventType();
	        currentKey = new String();
		    while (eventType != xp.END_DOCUMENT) {
		        if(eventType == xp.START_DOCUMENT) {
		            System.out.println("Start document");
		        } else if(eventType == xp.START_TAG) {
		        	String tag=xp.getName();
		        	int height=28;
		            System.out.println("Start tag "+xp.getName());
		            if( "key".equals(tag)){
					    while (eventType != xp.END_DOCUMENT) {
					    	if(eventType == xp.END_TAG) {
					            System.out.println("End tag "+xp.getName());
					            break;
					        }else if(eventType == xp.TEXT) {
					            System.out.println("Text "+xp.getText());
					            if( ! "frame".equals(xp.getText())){
					            	currentKey=xp.getText();
					            }
					        }
					        eventType=xp.next();
					    }
		            }
		            
		            if("string".equals(tag)){
		            	Rect aRect=ExtractFromDict(xp);
		            	
		            	String[] c = currentKey.split("[-]+");
		            	// The common atlas supplies "score-N" digits, the "lingo" pearl marker,
		            	// the undo "ticket", the column "highlight" and the "stop" overlay.
		            	if(( c.length==2 )&&("score".equals(c[0]))){
			            	_scoreelement[Integer.parseInt(c[1])]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
			            	_scoreelement[Integer.parseInt(c[1])]=Bitmap.createScaledBitmap(_scoreelement[Integer.parseInt(c[1])], (int)(19*m_ratio), (int)(height*m_ratio), true);
		            		}
		            	else if(( c.length==1 )&&("lingo".equals(c[0]))){
		            		_element[15]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            		_element[15]=Bitmap.createScaledBitmap(_element[15], (int)(20*m_ratio), (int)(20*m_ratio), true);
		            		}
		            	else if( "ticket".equals(currentKey)){
		            		_undoTicket=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            		_undoTicket=Bitmap.createScaledBitmap(_undoTicket, (int)(aRect.width()*ratioIOS), (int)(aRect.height()*ratioIOS), true);
		            	}
		            	else if( "highlight".equals(currentKey)){
		            		_highlight=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            		// Stretched to seven pieces tall so it covers a whole column behind
		            		// the selection.
		            		_highlight=Bitmap.createScaledBitmap(_highlight, (int)(40*m_ratio), (int)(40*m_ratio*7), true);
		            	}
		            		
		            	else if( "stop".equals(currentKey)){
		            		_disableBonus=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
		            		_disableBonus=Bitmap.createScaledBitmap(_disableBonus, (int)(aRect.width()*ratioIOS), (int)(aRect.height()*ratioIOS), true);
		            	
		            		// The overlay is centred vertically, and the three tap zones reuse
		            		// _disableBonusX, which must already be set above before this atlas is
		            		// parsed.
		            		_disableBonusY=(m_height-aRect.height()*ratioIOS)/2;
		            		_bonusZone[0]=new Rect((int)_disableBonusX[0],(int)_disableBonusY,(int)_disableBonusX[0]+(int)(aRect.width()*ratioIOS),(int)_disableBonusY+(int)(aRect.height()*ratioIOS));
		            		_bonusZone[1]=new Rect((int)_disableBonusX[1],(int)_disableBonusY,(int)_disableBonusX[1]+(int)(aRect.width()*ratioIOS),(int)_disableBonusY+(int)(aRect.height()*ratioIOS));
		            		_bonusZone[2]=new Rect((int)_disableBonusX[2],(int)_disableBonusY,(int)_disableBonusX[2]+(int)(aRect.width()*ratioIOS),(int)_disableBonusY+(int)(aRect.height()*ratioIOS));
		            		}
		            	
		            }

		        } else if(eventType == xp.END_TAG) {
		            System.out.println("End tag "+xp.getName());
		            
		        } else if(eventType == xp.TEXT) {
		            System.out.println("Text "+xp.getText());
		            	
		        }
		        eventType=xp.next();
		    }
		
	  } catch (XmlPullParserException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	    aXmlparser.close();

	    
	    
	    
	    
	    
	    if(m_width==1200){
	    	id=R.drawable.bonus2x_ipad;
	    	id2=R.xml.bonus2x_ipad;
	    }
	    else{
	    	id=R.drawable.bonus2x_iphone;
	    	id2=R.xml.bonus2x_iphone;
	    }
	    aXmlparser = getResources().getXml(id2);
        xp=aXmlparser;
        atlas = BitmapFactory.decodeResource(getResources(), id);
	  try {
		    int eventType = xp.getEventType();
	        currentKey = "";
	        
		    while (eventType != xp.END_DOCUMENT) {
		        if(eventType == xp.START_DOCUMENT) {
		            System.out.println("Start document");
		        } else if(eventType == xp.START_TAG) {
		        	String tag=xp.getName();
		            System.out.println("Start tag "+xp.getName());
		            if( "key".equals(tag)){
					    while (eventType != xp.END_DOCUMENT) {
					    	if(eventType == xp.END_TAG) {
					            System.out.println("End tag "+xp.getName());
					            break;
					        }else if(eventType == xp.TEXT) {
					            System.out.println("Text "+xp.getText());
					            if( ! "frame".equals(xp.getText())){
					            	currentKey=xp.getText();
					            }
					        }
					        eventType=xp.next();
					    }
		            }
		            
		            if("string".equals(tag)){
		            	Rect aRect=ExtractFromDict(xp);
		            	
		            	// Bonus keys split on underscores; only frame 0 of the bomb and of the
		            	// dynamite is used.
		            	String[] c = currentKey.split("[_]+");
			            if(( c.length==2 )&&("bomb".equals(c[0]))&&("0".equals(c[1]))){
				            	_element[14]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
				            	_element[14]=Bitmap.createScaledBitmap(_element[14], (int)(40*m_ratio), (int)(40*m_ratio), true);
			            		}
			            else if(( c.length==2 )&&("dynamite".equals(c[0]))&&("0".equals(c[1]))){
				            	_element[12]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
				            	_element[12]=Bitmap.createScaledBitmap(_element[12], (int)(40*m_ratio), (int)(40*m_ratio), true);
			            	// Rotated copy used as the row-clearing dynamite, index 13.
			            	_element[13]=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height(),matrix,true);
			            	_element[13]=Bitmap.createScaledBitmap(_element[13], (int)(40*m_ratio), (int)(40*m_ratio), true);
			            		}
			            	else if( "bonus".equals(c[0])){
			            		_bonus=Bitmap.createBitmap(atlas,aRect.left,aRect.top, aRect.width(),aRect.height());
			            		_bonus=Bitmap.createScaledBitmap(_bonus, (int)(aRect.width()*ratioIOS), (int)(aRect.height()*ratioIOS), true);
			            	
			            		// Centres the bonus panel in the play area.
			            		_bonusY=(m_height-aRect.height()*ratioIOS)/2;
			            		_bonusX=(m_width-aRect.width()*ratioIOS)/2;
			            	}
			            
		            }
			    }
		    else if(eventType == xp.END_TAG) {
		            System.out.println("End tag "+xp.getName());
		            
		        } else if(eventType == xp.TEXT) {
		            System.out.println("Text "+xp.getText());
		            	
		        }
		        eventType=xp.next();
		    }
		
	  } catch (XmlPullParserException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
	    aXmlparser.close();
		
		
	    _imageView=new ImageView(getContext());
	    _imageView.setImageBitmap(_element[0]);
	    
	    // Dimensions are authored for a 320-wide screen and scaled by m_width/320.
	    _currentSelectionPossibleVerticalPos[2]=  getResources()
        .getDimension(R.dimen.currentselectionlow)*m_width/320;
	    _currentSelectionPossibleVerticalPos[1]=  getResources()
        .getDimension(R.dimen.currentselectionmid)*m_width/320;
	    _currentSelectionPossibleVerticalPos[0]=  getResources()
        .getDimension(R.dimen.currentselectionhigh)*m_width/320;
	    
	    for( int i=0;i<7;i++){
	    	_gamePossibleHorizontalPos[i]=(float) (m_width/8*(i+0.5));
	    }

	    
	    for( int i=0;i<7;i++){
	    	// Resting y of each board row, counted from the bottom, stored in a static array of
	    	// GamblerGame. For width 640: 851.2 - 80*(i+1) - 9.6, so row 0 is 761.6 and row 6 is
	    	// 281.6.
	    	GamblerGame._gamePossibleVerticalPos[i]=(float) ((m_width*1.33)-m_width/8*(i+1)-m_width*0.015);
	    }
	    
	    
	    
	    
	    
	    // Delays in milliseconds between cascade steps (_DELAY) and between fall steps
	    // (_MOVEDELAY).
	    _DELAY=getResources().getInteger(R.integer.delaybetweenremovehole);
	    _MOVEDELAY=getResources().getInteger(R.integer.delaybetweenupdate);				// in msec
	    _SCROLLOFFSET=(int)(getResources().getInteger(R.integer.scrolloffset)*m_ratio);
	    _scoreX=getResources().getDimension(R.dimen.scorerightcornerX)*m_width/320;
	    _scoreY=getResources().getDimension(R.dimen.scorerightcornerY)*m_width/320;
	    _scoreSize=getResources().getDimension(R.dimen.scoresize)*m_width/320;
	    
	    float xBase=getResources().getDimension(R.dimen.nextselectionleftcornerX)*m_width/320;
	    float yBase=getResources().getDimension(R.dimen.nextselectionleftcornerY)*m_width/320;

	    // Restores the saved game; the preview rectangles below are only read by onDraw, so
	    // computing them afterwards is enough.
	    InitGamePlay(pref);
	    setFocusable(true);
	    
	    float xySize=getResources().getDimension(R.dimen.nextselectionsize)*m_ratio;
	    _nextSelectionRect0=new Rect(Math.round(xBase),
	    		Math.round(yBase),
	    		Math.round(xBase+xySize),
	    		Math.round(yBase+xySize)
	    		);
	    // The second preview starts 0.66 of a piece size to the right, so the two previews
	    // overlap.
	    _nextSelectionRect1=new Rect(Math.round(0.66f*xySize+xBase),
	    		Math.round(yBase),
	    		Math.round(1.66f*xySize+xBase),
	    		Math.round(yBase+xySize)
	    		);
	}

	/**
	 * Starts a fresh game for a selection string, with a new start time and a save count of zero.
	 */
	void InitGamePlay(String selection) {
	    _score=0;
	    _game=new GamblerGame(selection,"");
	    _undoGame=new GamblerGame(selection,m_stUndoPrefix);
	    	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	    m_stStart=sdf.format(new Date());
	    m_iLoad = 0;

	    _bEndGame=false;
	    // -1 marks an empty cell; the 7x9 board is emptied in both the live game and the undo
	    // copy.
	    for( Integer k=0;k<7;k++){
	    	for( Integer kk=0;kk<9;kk++){
	    		_game._gameplay[k][kk]=-1;
	    		_undoGame._gameplay[k][kk]=-1;
	    	}
	    }
		  invalidate();

	}
	/**
	 * Restores both games from preferences, then recomputes the score and runs the end check,
	 * because a saved board may already be full.
	 */
	void InitGamePlay(SharedPreferences pref) {
	    _score=0;
	    _game.ClearSelection();
	    _game.Load(pref);
	    _undoGame.Load(pref);

	    m_iLoad = pref.getInt("NbLoad",0);
	    m_stStart=pref.getString("StartGame","");

	    _bEndGame=false;
	    
	    RecalcScore();
	    
	    CheckEndOfGame();
		  invalidate();

	}
	void Save(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();

		// The save counter is incremented on every save.
		editor.putInt("NbLoad", ++m_iLoad);
		editor.putString("StartGame", m_stStart);

	    _bEndGame=false;
		_game.Save(pref);
		_undoGame.Save(pref);
		editor.commit();
		invalidate();
	}

	
	
	/**
	 * Deals the next turn: the preview pair enters the middle row in columns 3 and 4, the second
	 * preview moves up, and NextPiece fills the second preview. Once the game has ended, the
	 * selection and both previews become -1, so nothing is drawn.
	 */
	void InitSelection(){
		_game._currentSelectionBitmap[3][1]=_game._nextSelection[0];
		_game._currentSelectionBitmap[4][1]=_game._nextSelection[1];
		_game._nextSelection[0]=_game._nextSelection2[0];
		_game._nextSelection[1]=_game._nextSelection2[1];
		_game._nextSelection2[0]=_game.NextPiece();
		_game._nextSelection2[1]=_game.NextPiece();
		if( _bEndGame){
			_game.ClearSelection();
			_game._nextSelection[0]=-1;
			_game._nextSelection[1]=-1;
			_game._nextSelection2[0]=-1;
			_game._nextSelection2[1]=-1;
		}
	}
	
	/**
	 * Snapshot taken at each drop, giving one level of undo.
	 */
	void SavePreviousState(){
		
		_undoGame = new GamblerGame(_game,m_stUndoPrefix);
	}
	void RestorePreviousState(){
		_game = new GamblerGame(_undoGame,"");
		// Undo stays disabled until the next drop takes a new snapshot.
		_game._bCanUndo=false;
	}
	
	/**
	 * Does nothing after the game ends. Otherwise it snapshots for undo, moves each selection
	 * piece into its column and hands control to MoveHandler.
	 */
	void drop()
	{
		if( ! _bEndGame){
			SavePreviousState();
			_game._bCanUndo = true;
			
			for( Integer k=0;k<7;k++){
				// Scans the low row first, so for a vertical pair the bottom piece takes the lower
				// empty cell.
				for(  Integer kk=2;kk>=0;kk--){
					if( _game._currentSelectionBitmap[k][kk]!=-1)
					{
						// Appends the column and piece as hex digits; column 3 with piece 10 adds
						// "3A".
						_game._moves=_game._moves+String.format("%X",k)+String.format("%X", _game._currentSelectionBitmap[k][kk]);

						// The piece takes the lowest empty cell of its column, and its offset
						// starts at the selection row's y, so it visibly falls from where it was
						// drawn. If all nine cells are filled, the piece is not placed.
						for( Integer g=0;g<9;g++){
							if( _game._gameplay[k][g]==-1) {
								_game._gameplay[k][g]=_game._currentSelectionBitmap[k][kk];
								if( kk<7) {
									_game._gameplayOffset[k][g]=_currentSelectionPossibleVerticalPos[kk];
									break;
								}
							}
						}
					}
				}
			}
			// Blocks input and starts the first fall step at once.
			_bDisableGame=true;
			_game.ClearSelection();
    		mMoveHandler.sleep(0);
		}
	}

	/**
	 * D-pad right and left move, centre or up rotates, and down drops; input is ignored during a
	 * cascade, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if( ! _bDisableGame)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			    moveRight();
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			    moveLeft();
			else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)||(keyCode == KeyEvent.KEYCODE_DPAD_UP))
				rotate();
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				drop();
			invalidate();
		}
		return super.onKeyDown(keyCode, msg);
    }
	/**
	 * Maps gestures to moves and consumes every event.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		int xx=0,yy=0;
		// During a cascade only ACTION_UP does anything, re-arming drops for the next gesture.
		if( _bDisableGame)
		{
			if( event.getAction()==MotionEvent.ACTION_UP){
				_disableDrop=false;
			}
		}
		else{
			
		    if( event.getAction()==MotionEvent.ACTION_DOWN){
		    	_allowRotate=true;
		    	_StartMoveX=event.getRawX();
		    	_StartMoveY=event.getRawY();
		    }
		    // A horizontal drag beyond the X threshold, with little vertical movement, shifts one
		    // column and resets the start point, so a continued drag keeps shifting.
		    if( event.getAction()==MotionEvent.ACTION_MOVE){
	
		    	// first hack: detect direction
		    	if((Math.abs(event.getRawX()-_StartMoveX)>m_X_SCROLL_THRESHOLD)&&(event.getRawX()<_StartMoveX)&&(Math.abs(event.getRawY()-_StartMoveY)<m_Y_SCROLL_THRESHOLD) ){
		    		_allowRotate=false;
		    		
			    	_StartMoveX=event.getRawX();
			    	_StartMoveY=event.getRawY();
			    	moveLeft();
					invalidate();
		    	}
		    	else if((Math.abs(event.getRawX()-_StartMoveX)>m_X_SCROLL_THRESHOLD)&&(event.getRawX()>_StartMoveX)&&(Math.abs(event.getRawY()-_StartMoveY)<m_Y_SCROLL_THRESHOLD ) ){
		    		_allowRotate=false;
		    		
			    	_StartMoveX=event.getRawX();
			    	_StartMoveY=event.getRawY();
			    	moveRight();
					invalidate();
		    	}
		    	else if((Math.abs(event.getRawY()-_StartMoveY)>m_Y_SCROLL_THRESHOLD)&&(event.getRawY()>_StartMoveY)&&( ! _bDisableGame)&&( ! _disableDrop)&&(Math.abs(event.getRawX()-_StartMoveX)<m_X_SCROLL_THRESHOLD/2) ){
		    		// A downward drag beyond the Y threshold, within half the X threshold
		    		// sideways, drops once. drop sets _bDisableGame, so the rest of this gesture
		    		// goes to the branch above.
		    		_disableDrop=true;
		    		_allowRotate=false;
		    		
			    	_StartMoveX=event.getRawX();
			    	_StartMoveY=event.getRawY();
			    	drop();
					invalidate();
		    	}
		    	
		    }
		    // If the bonus panel is open, a tap in a zone applies that bonus only if it is still
		    // in _bonusList, and the panel closes either way.
		    if( event.getAction()==MotionEvent.ACTION_UP){
		    	if( _bDisplayBonus)
		    	{
			    	xx=(int)event.getX();
			    	yy=(int)event.getY();
			    	if(_bonusZone[0].contains(xx, yy)){
			    		if( _game._bonusList.contains(12))
			    			Bonus(12);
			    	}
			    	else if(_bonusZone[1].contains(xx, yy)){
			    		if( _game._bonusList.contains(14))
			    			Bonus(14);
			    	}
			    	else if(_bonusZone[2].contains(xx, yy)){
			    		if( _game._bonusList.contains(13))
			    			Bonus(13);
			    	}
		    		
		    		_bDisplayBonus=false;
		    	}
		    	else{
			    	// A tap moves less than the X threshold and a third of the Y threshold, and
			    	// only counts if no swipe happened during the gesture.
			    	if((Math.abs(event.getRawX()-_StartMoveX)<m_X_SCROLL_THRESHOLD)&&(Math.abs(event.getRawY()-_StartMoveY)<m_Y_SCROLL_THRESHOLD/3)&&_allowRotate){
				    	// With m_ratio 2, the undo area is x below 110 and y between 150 and 300;
				    	// the bonus button is x 110 to 280 and y below 140; a tap anywhere else
				    	// rotates.
				    	if( (event.getX()<55*m_ratio)&&(event.getY()<150.0*m_ratio)&&(event.getY()>75.0*m_ratio))
				    		Undo();
				    	
				    	else if( (event.getX()>55*m_ratio)&&(event.getX()<140*m_ratio)&&(event.getY()<70.0*m_ratio))
				    	{
				    		// bonus
				    		_bDisplayBonus=true;
				    		
				    	}
				    	else
				    		rotate();
			    	}
			    	else if((Math.abs(event.getRawX()-_StartMoveX)>m_X_SCROLL_THRESHOLD)&&(event.getRawX()<_StartMoveX)&&(Math.abs(event.getRawY()-_StartMoveY)<m_Y_SCROLL_THRESHOLD)){
				    	moveLeft();
			    		}
			    	else if((Math.abs(event.getRawX()-_StartMoveX)>m_X_SCROLL_THRESHOLD)&&(event.getRawX()>_StartMoveX)&&(Math.abs(event.getRawY()-_StartMoveY)<m_Y_SCROLL_THRESHOLD)){
				    	moveRight();
			    		}
			    	else if((Math.abs(event.getRawY()-_StartMoveY)>m_Y_SCROLL_THRESHOLD)&&(event.getRawY()>_StartMoveY)&&( ! _bDisableGame)&&( ! _disableDrop)){
				    	drop();
			    		}
			    	invalidate();
			    	_disableDrop=false;
		    		}
		    }
		}
		
		return true;
    	}
	
	/**
	 * Sums the tier values of occupied cells in rows 0 to 6 with tiers below 12, plus 3^11 per
	 * pearl. Two tier-0 pieces and one tier-3 piece give 1+1+27 = 29.
	 */
	void RecalcScore(){
	     Integer	score=0;
			for( Integer k=0;k<7;k++){
				for( Integer kk=0;kk<7;kk++){
					if(( _game._gameplay[k][kk]!=-1) &&(_game._gameplay[k][kk]<_NBELEMENT))
	    				score+=_pieceValue[_game._gameplay[k][kk]];
				}
			}
			score+=_pieceValue[11]*_game._nbPerle; // 3^11
			_score=score;		
	}
	
	/**
	 * The game ends once any column has a piece resting in row 7 or 8; the outer loop stops as
	 * soon as _bEndGame is set.
	 */
	void CheckEndOfGame()
	{
		for( Integer k=0;(k<7)&&( ! _bEndGame);k++){
			for( Integer kk=7;kk<9;kk++){
				if( _game._gameplay[k][kk]!=-1){
					_bEndGame=true;
					break;
				}
			}
		}
		if( _bEndGame)
			EndGame();
	}

	/**
	 * A score of zero shows nothing. Otherwise it replaces any existing "score" fragment and shows
	 * the score with the stored high score, saving a new high score when this one beats it.
	 */
	void EndGame()
	{
		RecalcScore();
		invalidate();
		
		if( _score!=0){
			FragmentManager fragmentManager = _anActi.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag("score");
			if (prev != null) {
		        ft.remove(prev);
		    }
		    ft.addToBackStack(null);
	      	ScoreFragment scoreFragment = new ScoreFragment();
	      	scoreFragment.m_score=_score;
			SharedPreferences pref=_anActi.getPreferences(Context.MODE_PRIVATE);
			scoreFragment.m_highScore=pref.getInt("HighScore",0);
			if( scoreFragment.m_highScore < _score){
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("HighScore", _score);
				editor.commit();			
			}
	      	scoreFragment.show(ft, "score");

	      	// m_scoreSaved limits the PixelTree submission to one per game. The call receives
	      	// three minus the number of bonuses left, and uses "submitchallenge" when the game was
	      	// started from a non-empty selection.
	      	if( ! _game.m_scoreSaved)
	      	{
			    GamblerApplication application = 
			    (GamblerApplication)_anActi.getApplication();
		        PixelTree pT=new PixelTree(application.m_stPixelTreeUser,application.m_stPixelTreePassword,_score.toString(),_game._moves,_game._nbPerle,3-_game._bonusList.size(),m_iLoad,m_stStart,_anActi);
	        	if( _game.m_stSelection.isEmpty())
	        		pT.execute("submit");
	        	else
	        		pT.execute("submitchallenge");
	      	}
	      	_game.m_scoreSaved=true;
		}
	}
	
	/**
	 * Puts bonus i into the current selection. A cell already holding a bonus (12 or above) is
	 * replaced first, so picking again swaps that bonus instead of overwriting the other piece.
	 * The bonus leaves _bonusList only when it detonates in ClearGamePlay.
	 */
	void Bonus( int i)
	{
		if( ! _bEndGame)
		{
			for( Integer k=0;k<7;k++){
				for(   Integer kk=0;kk<=2;kk++){
					if( _game._currentSelectionBitmap[k][kk]>=12)
					{
						_game._currentSelectionBitmap[k][kk]=i;
						return;
					}
				}
			}
			for( Integer k=0;k<7;k++){
				for(   Integer kk=0;kk<=2;kk++){
					if( _game._currentSelectionBitmap[k][kk]!=-1)
					{
						_game._currentSelectionBitmap[k][kk]=i;
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Restores the snapshot taken at the last drop, clears any game-over state and recomputes the
	 * score.
	 */
	void Undo()
	{
		if( _game._bCanUndo)
		{
			_bEndGame=false;
			RestorePreviousState();
			RecalcScore();
		}
	}
	
	/**
	 * The selection is either vertical (rows 0 and 2 of one column) or horizontal (row 1 of two
	 * neighbouring columns). Scanning starts at column 1, so a pair already touching column 0 does
	 * not move.
	 */
	protected void moveLeft()
	{
		for( Integer k=1;k<7;k++){	// shift left 
			for( Integer kk=0;kk<2;kk++){
				if( _game._currentSelectionBitmap[k][kk]!=-1) {
					// Horizontal case: k is the left cell, and the pair moves only if its right
					// neighbour is present.
					if(kk==1)
					{
						if( _game._currentSelectionBitmap[k+1][1]!=-1) {
							_game._currentSelectionBitmap[k-1][1]=_game._currentSelectionBitmap[k][1];
							_game._currentSelectionBitmap[k][1]=_game._currentSelectionBitmap[k+1][1];
							_game._currentSelectionBitmap[k+1][1]=-1;
						}
					}
					else
					{
						// Vertical case: both cells move one column left.
						_game._currentSelectionBitmap[k-1][0]=_game._currentSelectionBitmap[k][0];
						_game._currentSelectionBitmap[k-1][2]=_game._currentSelectionBitmap[k][2];
						_game._currentSelectionBitmap[k][0]=-1;
						_game._currentSelectionBitmap[k][2]=-1;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Column 6 is not scanned, so a vertical pair there stays put.
	 */
	protected void moveRight()
	{
		for( Integer k=0;k<6;k++){
			for( Integer kk=0;kk<2;kk++){
				if( _game._currentSelectionBitmap[k][kk]!=-1) {
					if(kk==1)
					{
						// A horizontal pair moves only while its right cell is at column 5 or
						// less.
						if( k<5)
						{
						_game._currentSelectionBitmap[k+2][1]=_game._currentSelectionBitmap[k+1][1];
						_game._currentSelectionBitmap[k+1][1]=_game._currentSelectionBitmap[k][1];
						_game._currentSelectionBitmap[k][1]=-1;
						}
					}
					else
					{
						_game._currentSelectionBitmap[k+1][0]=_game._currentSelectionBitmap[k][0];
						_game._currentSelectionBitmap[k+1][2]=_game._currentSelectionBitmap[k][2];
						_game._currentSelectionBitmap[k][0]=-1;
						_game._currentSelectionBitmap[k][2]=-1;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Rotates a quarter turn; four turns restore the start. Vertical A over B in column 2 becomes
	 * B at [2][1] and A at [3][1], then B over A, then A and B across, then A over B again.
	 */
	protected void rotate()
	{
		boolean bVertical=false;
		
		for( Integer k=0;k<7;k++)
		{
			if( _game._currentSelectionBitmap[k][0]!=-1) {
				bVertical=true;
				// In the last column the pair turns towards the left, since there is no column 7.
				if( k==6)	// last column: turn towards the left
				{
					_game._currentSelectionBitmap[6][1]=_game._currentSelectionBitmap[6][0];
					_game._currentSelectionBitmap[6][0]=-1;
					_game._currentSelectionBitmap[5][1]=_game._currentSelectionBitmap[6][2];
					_game._currentSelectionBitmap[6][2]=-1;
				}
		else
		{
			_game._currentSelectionBitmap[k+1][1]=_game._currentSelectionBitmap[k][0];
			_game._currentSelectionBitmap[k][0]=-1;
			_game._currentSelectionBitmap[k][1]=_game._currentSelectionBitmap[k][2];
			_game._currentSelectionBitmap[k][2]=-1;
		}
				break;
			}
		}
		if( ! bVertical)
		{
			for( Integer k=0;k<7;k++)
			{
				// Horizontal case: the left piece goes on top of its own column and the right
				// piece below it.
				if( _game._currentSelectionBitmap[k][1]!=-1) {
					_game._currentSelectionBitmap[k][0]=_game._currentSelectionBitmap[k][1];
					_game._currentSelectionBitmap[k][1]=-1;
					_game._currentSelectionBitmap[k][2]=_game._currentSelectionBitmap[k+1][1];
					_game._currentSelectionBitmap[k+1][1]=-1;
					break;
				}
			}
		}
	}
	
	/**
	 * Compacts each column by pulling the cell above down into any empty cell, carrying the offset
	 * along so MoveHandler animates the piece down from its drawn position. Each pass moves a
	 * piece at most one row, so it recurses until no piece moves, and returns whether the first
	 * pass moved anything.
	 */
	public boolean RemoveHole( ){
		boolean bOneHole=false;
		for( Integer k=0;k<7;k++){
			for( Integer kk=0;kk<8;kk++){
				if(( _game._gameplay[k][kk]==-1) )
				{
					_game._gameplay[k][kk]=_game._gameplay[k][kk+1];
					{
						_game._gameplayOffset[k][kk]=_game._gameplayOffset[k][kk+1];
						if(( _game._gameplay[k][kk+1]!=-1) ){
							_game._gameplay[k][kk+1]=-1;
							bOneHole=true;
						}
					}
				}
			}
		}
		if( bOneHole){
			RemoveHole();
		}
		return bOneHole;
	}
	
	
	
	/**
	 * Four-directional flood fill that collects every connected cell holding VAL into ret, with
	 * the board bounds 0 to 6 by 0 to 8. A neighbour is only visited when its add to the set
	 * succeeds, so each cell is visited once.
	 */
	void CountNeighbour( final Point p ,  final Integer VAL, HashSet<Point> ret)
	{
		{
			ret.add(p);
			if( (p.x>=1)&&( _game._gameplay[p.x-1][p.y]==VAL))
			{
				Point pNext= new Point( p.x-1, p.y);
				if( ret.add(pNext))
				CountNeighbour( pNext, VAL,ret);
			}
			if( (p.y<8)&&( _game._gameplay[p.x][p.y+1]==VAL))
			{
				Point pNext= new Point( p.x, p.y+1);
				if( ret.add(pNext))
				CountNeighbour( pNext, VAL,ret);
			}
			if( (p.x<6)&&( _game._gameplay[p.x+1][p.y]==VAL))
			{
				Point pNext= new Point( p.x+1, p.y);
				if( ret.add(pNext))
				CountNeighbour( pNext, VAL,ret);
			}
			if( (p.y>=1)&&( _game._gameplay[p.x][p.y-1]==VAL))
			{
				Point pNext= new Point( p.x, p.y-1);
				if( ret.add(pNext))
				CountNeighbour( pNext, VAL,ret);
			}
		}
	}
	
	void ClearSet(final HashSet<Point> aSet)
	{
		Iterator<Point> anIt=aSet.iterator();
		Point aPoint;
		while( anIt.hasNext()){
			aPoint=anIt.next();
			_game._gameplay[aPoint.x][aPoint.y]=-1;
		}
	}
	

	/**
	 * Resolves one round of clears and returns whether anything was removed; MoveHandler keeps
	 * calling it, with RemoveHole in between, until it returns false.
	 */
	public boolean ClearGamePlay( ){
		HashSet<Point> aSet;
		Point pCurrent;
		boolean bFind=false;
		
		// Special pieces go first: 12 empties its whole column, 13 its whole row, and 14 the 3x3
		// block around it, clipped to the board. Each then recurses and removes that bonus from
		// _bonusList; bFind then skips the match search below.
		for( Integer kkk=0;kkk<9;kkk++){	// first check for bomb and dynamite
			for( Integer kk=0;kk<7;kk++){
				if( _game._gameplay[kk][kkk]==12){			// dynamite !!
					for( Integer kkkk=0;kkkk<9;kkkk++){
						bFind=true;
						_game._gameplay[kk][kkkk]=-1;
					}
					invalidate();
					ClearGamePlay();
					_game._bonusList.remove(Integer.valueOf(12));
				}
				if( _game._gameplay[kk][kkk]==13){			// dynamite !!
					for( Integer yyy=0;yyy<7;yyy++){
						bFind=true;
						_game._gameplay[yyy][kkk]=-1;
					}
					invalidate();
					ClearGamePlay();
					_game._bonusList.remove(Integer.valueOf(13));
				}
				if( _game._gameplay[kk][kkk]==14){			// bomb !!
					for(  Integer yyy=-1;yyy<=1;yyy++){			// should add score :)
						if(( kk+yyy>=0) &&( kk+yyy<7))
						for(  Integer yyyy=-1;yyyy<=1;yyyy++){			// should add score :)
							if(( kkk+yyyy>=0) &&( kkk+yyyy<9))
							{
							bFind=true;
							_game._gameplay[kk+yyy][kkk+yyyy]=-1;
							}
						}
					}
					invalidate();
					ClearGamePlay();
					_game._bonusList.remove(Integer.valueOf(14));			
				}
			}
		}
	
		
		// Scans bottom row first, left to right, and acts on the first group of three or more.
		for( Integer kk=0;(kk<9)&&( ! bFind);kk++){
			for( Integer k=0;(k<7)&&( ! bFind);k++){
				if( _game._gameplay[k][kk]!=-1) {
					pCurrent=new Point(k,kk);
					aSet= new HashSet<Point>();
					CountNeighbour(pCurrent , _game._gameplay[k][kk],aSet );
					if( aSet.size()>=3){
						Integer piece=_game._gameplay[k][kk];
						ClearSet(aSet);
						invalidate();
						// The group is cleared, and the recursive call resolves any other group
						// before the merged piece is placed at the scan cell, its lowest and
						// leftmost member.
						ClearGamePlay();
						_game._gameplay[k][kk]=piece+1;
						// A merge past tier 11 leaves no piece: three tier-11 pieces give 12,
						// which equals _NBELEMENT, so the cell is emptied and three pearls are
						// added.
						if( _game._gameplay[k][kk]==_NBELEMENT)
						{
							_game._gameplay[k][kk]=-1;
							_game._nbPerle+=3;
						}
						
						if( _game._gameplay[k][kk] > _game._MaxPiece)
							_game._MaxPiece++;
						bFind=true;

					}
				}
			}
		}
		
		return bFind;
		
	}
	
	
	/**
	 * Draws the background, undo ticket, selection, board, previews, score, pearls and bonus
	 * panel, in that order.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		// dessine le fond noir au dessus
		canvas.drawColor(Color.BLACK);
	    canvas.drawBitmap(_scratch, 0, 0, _paint );
	    
	    
		// The ticket slides 2*m_ratio pixels per frame towards 0 while undo is possible, or back
		// towards -66*m_ratio; it keeps invalidating until it reaches either end.
		if( _game._bCanUndo)
		{
	       currentPosX=Math.min(currentPosX+2*m_ratio,0);
	    }
	    else
	       currentPosX=Math.max(currentPosX-2*m_ratio,-66*m_ratio);
	    
	    
	    if( (currentPosX!=0)&&(currentPosX!=-66*m_ratio)){
			  invalidate();

	    }

		   canvas.drawBitmap(_undoTicket, currentPosX, 66*m_ratio, _paint );
		   

		    
			// dessine la current selection
			Paint p=new Paint();
			p.setColor(Color.WHITE);
			p.setAlpha(75);
			
			// A translucent highlight spans the column behind selection rows 0 and 1.
			for( Integer k=0;k<7;k++){
				for( Integer kk=0;kk<3;kk++){
					if( _game._currentSelectionBitmap[k][kk]!=-1)
						{
						canvas.drawBitmap(
								_element[_game._currentSelectionBitmap[k][kk]], 
								_gamePossibleHorizontalPos[k],
								_currentSelectionPossibleVerticalPos[kk],
								_paint);
						{
							if( kk!=2)
							canvas.drawBitmap(_highlight,_gamePossibleHorizontalPos[k], 
								(float) (m_width*1.33-280*m_ratio),p);
							}
							
						}
				}
			}
			
			// Only rows 0 to 6 are drawn, each at its animated y offset.
			for( Integer k=0;k<7;k++){
				for( Integer kk=0;kk<7;kk++){
					if( _game._gameplay[k][kk]!=-1)
					{
						canvas.drawBitmap( _element[_game._gameplay[k][kk]],
						_gamePossibleHorizontalPos[k],
						_game._gameplayOffset[k][kk],
						_paint);						
						
						}
				}
			}
								
			// draw next selection
				if( _game._nextSelection[0]>-1)
			{
				canvas.drawBitmap( _element[_game._nextSelection[0]],null, _nextSelectionRect0, _paint );
										
			}
			if( _game._nextSelection[1]>-1)
			{
			canvas.drawBitmap( _element[_game._nextSelection[1]],null, _nextSelectionRect1, _paint );
										
			}
			
					// draw score
			String strScore=_score.toString();
			Integer scoreLength=strScore.length();
			int j=2;
			
			
			// Digits are drawn right to left, starting two sizes left of _scoreX. For 305: the
			// symbol is at X-size, 5 at X-2*size, 0 at X-3*size and 3 at X-4*size.
			canvas.drawBitmap(_scoreelement[10],_scoreX-_scoreSize, _scoreY, _paint);
			for(int i=scoreLength-1;i>=0;i--){
				canvas.drawBitmap(_scoreelement[Integer.parseInt(Character.toString(strScore.charAt(i)))],_scoreX-_scoreSize*j, _scoreY, _paint);
				j++;
			}
			
			// One marker per three pearls, stacked 20 scaled pixels apart down the right margin.
			for( int i=0;i<_game._nbPerle/3;i++)
			canvas.drawBitmap(_element[15], (int)(290*m_ratio), (int)((170+i*20)*m_ratio), _paint);

			
			// A used bonus, one no longer in _bonusList, gets the "stop" overlay.
			if( _bDisplayBonus){
				canvas.drawBitmap(_bonus,_bonusX,_bonusY,_paint);		
	
				if( ! _game._bonusList.contains(12))
				canvas.drawBitmap(_disableBonus,_disableBonusX[0],_disableBonusY,_paint);
				if( ! _game._bonusList.contains(14))
				canvas.drawBitmap(_disableBonus,_disableBonusX[1],_disableBonusY,_paint);		// bombe
				if( ! _game._bonusList.contains(13))
				canvas.drawBitmap(_disableBonus,_disableBonusX[2],_disableBonusY,_paint);		// dynamite
			}
	}
	
	

	/**
	 * Runs each animation step on the thread that owns this Handler. While any piece in rows 0 to
	 * 6 is above its resting y, it moves it down by _SCROLLOFFSET (clamped) and posts again after
	 * _MOVEDELAY. When everything rests, a successful ClearGamePlay is followed by RemoveHole and
	 * another step after _DELAY, so pulled-down pieces fall and chain reactions resolve. When
	 * nothing clears, the turn ends.
	 */
	class MoveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            
				boolean brecall=false;
				for( Integer k=0;k<7;k++){
					for( Integer kk=0;kk<7;kk++){
						if( _game._gameplay[k][kk]!=-1){
							if( _game._gameplayOffset[k][kk]<GamblerGame._gamePossibleVerticalPos[kk]){
								_game._gameplayOffset[k][kk]=Math.min(_game._gameplayOffset[k][kk]+_SCROLLOFFSET,GamblerGame._gamePossibleVerticalPos[kk]);
								brecall=true;
							}
						}
					}
				}
				invalidate();
					
				// Some piece is still falling, so another step is scheduled.
				if( brecall){	// drop NOT finish !!
					sleep(_MOVEDELAY);
				}
				else	{		// drop finish now can get hole and discard
					if( ClearGamePlay())
					{
						RemoveHole();
						sleep(_DELAY);
					}
					else
					{
						// CheckEndOfGame must run before InitSelection so that a finished game
						// leaves the selection and previews empty.
						_bDisableGame=false;
						CheckEndOfGame();
						InitSelection();
						RecalcScore();
						invalidate();
					}
				
        	}
            }

        }

        /**
         * Clears any pending step before posting, so only one step is queued; drop calls this with
         * 0 to start at once.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delayMillis);
        }       
    
	}
}
