/*
 * Runs the title and menu screen on a 128 by 128 pixel area. The constructor starts a thread that
 * steps a numbered stage machine, updating shared fields and asking for repaints, while paint
 * draws from the same fields using pixel arrays read from images in 4444 format. Stage 5 loads the
 * menu images. Stage 6 animates a light beam, a blinking overlay and a walking figure, then shows
 * a six-entry menu. Stages 7, 8 and 9 slide a panel over a banner to show text pages or the five
 * stored records. Key presses only set pendingAction, which the thread then carries out after a
 * short timed wobble.
 */
package Maui;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the painted canvas and the body of its own thread: run changes the fields and asks for
 * repaints, and paint reads the same fields to draw.
 */
public final class GameController  extends FullCanvas   implements Runnable
{
	private Thread thread;
	private Display display;
	private Maui_2 midlet;	
	
	/**
	 * Set to 1 only by shutdown; it ends the run loop and makes paint draw nothing.
	 */
	private byte stopped;
	
	/**
	 * 5 loads the menu images, 6 is the title and menu, and 7, 8 and 9 are the panel screens; both
	 * paint and run branch on it.
	 */
	private byte stage;
	
	/**
	 * In stage 6 it counts passes up to tickLimit; in stages 7 to 9 it counts passes between logo
	 * animation steps.
	 */
	private byte tick;
	/**
	 * The blink overlay shows while tick equals this; it starts at 0, so the first blink shows on
	 * entering stage 6.
	 */
	private byte tickLimit;
	/**
	 * Counts the passes the blink has been shown; after 11 passes a new limit is drawn.
	 */
	private byte cycle;
	/**
	 * Pass counter; in stage 6 paint sees 0 to 20, and the prompt and the selected entry show only
	 * while it exceeds speed.
	 */
	private byte frame;
	/**
	 * First menu entry drawn and reachable; 1 hides entry 0 when record store "b" was missing at
	 * construction.
	 */
	private byte menuOffset = 0;
	/**
	 * Index 0 to 5 of the highlighted menu entry; run uses its value to pick the action.
	 */
	private byte selection = 0;		
	
	/**
	 * Set to 1 while a menu choice is pending and cleared once the panel stops sliding; the close
	 * key is ignored while it is 1.
	 */
	private byte stepFlag;
	
	/**
	 * Figure frame 0 or 1, toggled every 21 passes; it indexes spriteSizes and indexTable.
	 */
	private byte phase;	
	/**
	 * Number of light beam bounces so far; at 3 the prompt appears and keys are accepted.
	 */
	private byte bounceCount;
	/**
	 * Top edge of the light beam; it starts off screen at -40.
	 */
	private byte bounceY = -40;	
	/**
	 * 0 while the prompt shows, 1 once the menu is shown.
	 */
	private byte menuActive;
	/**
	 * Action for the thread to run: -1 after the prompt key, 1 after a menu choice, 2 to close a
	 * panel, 0 for none.
	 */
	private byte pendingAction;	
	/**
	 * Counts the passes of a pending -1 or 1 action.
	 */
	private byte timer;
	/**
	 * Text wobble amplitude in stage 6, either 0 or 1; in stages 7 to 9 it is the logo's vertical
	 * offset.
	 */
	private byte animFrame;
	/**
	 * Panel half-height in steps of 5 pixels in stages 7 to 9; in stage 6, paint also uses it as
	 * scratch for the per-letter wobble.
	 */
	private byte slideOffset;
	
	/**
	 * With 10, the prompt and selected entry blink; run sets -1 during a pending action, which
	 * keeps them visible.
	 */
	private byte speed = 5;
	/**
	 * Decides which page stage 7 shows: 0 or below is page one, positive is page two; it wraps
	 * from 127 back to -127.
	 */
	private byte scrollCounter = -127;
    
	/**
	 * Maps phase to an entry of frameOffsets.
	 */
	private byte[] indexTable = {0,1};
	/**
	 * Width and height pairs per phase: phase 0 is 49 by 26, and phase 1 is 64 by 19.
	 */
	private byte[] spriteSizes = {49,26,64,19};
	
	/**
	 * Scratch rows of glyph indices, rebuilt in paint and dropped after drawing.
	 */
	private byte[][] textRows;
	/**
	 * Three glyph indices per stored record, read from store "a".
	 */
	private byte[][] records;
	/**
	 * Six glyph digit indices per score, built by buildScoreDigits.
	 */
	private byte[][] scoreDigits;
	
	private byte[] soundData;
	
	/**
	 * Milliseconds the thread sleeps after each pass.
	 */
	private short frameDelay = 10;	
	
	/**
	 * Bottom-centre point of the figure; x walks between -31 and 158.
	 */
	private short bodyX = 140;
	private short bodyY = 124;
	
	/**
	 * 0 or FLIP_HORIZONTAL; it is passed as the figure's manipulation and also marks the walking
	 * direction.
	 */
	private short flip;
	
	/**
	 * Each holds the 4444 pixels of one image, with the image width as row length, so a drawPixels
	 * call must pass that width as scanlength for the rows to line up.
	 */
	private short[] backgroundPixels; 
	private short[] blinkPixels;
	private short[] lightPixels;
	private short[] figurePixels;
	private short[] fontPixels;
	private short[] largeFontPixels;
	private short[] itemPixels;
	private short[] bannerPixels;
	/**
	 * Start index of each figure frame inside figurePixels.
	 */
	private short[] frameOffsets = {0,840};
	
	
	/**
	 * Stored scores of the five records.
	 */
	private int scores[];


	/**
	 * Current tone; playSound and shutdown release it before dropping it.
	 */
	private Sound sound;
	
	
	/**
	 * Fills the records before the thread exists, and starts the thread last, after the canvas is
	 * made current.
	 */
	protected GameController(Display d, Maui_2 m) 
	{
		this.display = d;
		
		midlet = m;
		
		// A failed image load is ignored and leaves that array unchanged.
		try{  backgroundPixels = loadPixels(Image.createImage("/m")); blinkPixels = loadPixels(Image.createImage("/ms")); }
		catch(IOException e){}
		
	    RecordStore rs;
		    	    	    	    
	    try
	    {
	       // Opening with create false throws when "b" does not exist; only its existence is
	       // tested.
	       rs = RecordStore.openRecordStore("b",false);	      
	       rs.closeRecordStore();
	    }
	    catch (RecordStoreException e)
	    {
	    	// Without "b", entry 0 is hidden and the highlight starts on entry 1.
	    	selection = 1;
	    	menuOffset = 1;
	    }	    	    
	    
	    try
	    {
	       rs = RecordStore.openRecordStore("a",false);	      
	       rs.closeRecordStore();
	    }
	    catch (RecordStoreException e)
	    { 
	        // A missing "a" is created with five default records, so loadRecords can read ids 1 to
	        // 5.
	        saveRecords(); 
	    }
	        	    
		loadRecords();		
	    	    	    	   
		// Stage 5 makes run load the menu images on its first pass.
		stage=5;
		
		// Stage 5 paints this image while run loads the rest.
		try{ backgroundPixels = loadPixels(Image.createImage("/s")); }
		catch(IOException e){}
		
	   	d.setCurrent(this);
		
	    thread = new Thread(this);      
		thread.start();
	}
		
/**
 * Draws only what the current stage needs; run passes the changed region to each repaint.
 */
protected final void paint( Graphics g ) 
{   
	    byte i ;
	    byte j;
		if (stopped == 0) 
		{
			DirectGraphics dg;
		    dg = DirectUtils.getDirectGraphics(g);						
			
			if (stage == 5)
			{
				dg.drawPixels(backgroundPixels, true, 0, 128, 0, 0, 128, 128, 0, 4444);	
			}			
			else if(stage == 6)
			{	
				// Layers in order: background, light beam at bounceY, blink overlay, then the
				// figure with its bottom centre at bodyX, bodyY; phase 1 reads its 64 by 19 frame
				// from index 840 of figurePixels.
				dg.drawPixels(backgroundPixels, true, 0, 128, 0, 0, 128, 128, 0, 4444);
				
				/*LIGHTBEAM*/
				dg.drawPixels(lightPixels, true, 0, 100, 26, bounceY, 100, 39, 0, 4444);
				
				// The blink overlay is drawn only on passes where tick has reached tickLimit.
				if (tick == tickLimit)
					dg.drawPixels(blinkPixels, true, 0, 14, 27, 57, 14, 16, 0, 4444);
				
				/*PLAYER*/
				dg.drawPixels(figurePixels, true, frameOffsets[indexTable[phase]], 113, bodyX - spriteSizes[phase << 1] / 2, bodyY - spriteSizes[(phase << 1) + 1],
						spriteSizes[phase << 1], spriteSizes[(phase << 1) + 1], flip, 4444);
				
				// The prompt appears after the third beam bounce and shows only for frame 11 to 20
				// of each 21-pass cycle, which makes it blink.
				if ( (menuActive == 0) && (frame > speed) && (bounceCount == 3) )
				{
					textRows = new byte[][]{{15,17,4,18,18,37,0,13,24,37,10,4,24}};
					
					for (i = 0; i < textRows[0].length; i++)
					{
						// letters wobble alternately up and down
						if (i % 3 == 0)
							slideOffset = 1;
						else
							slideOffset = -1;
						// With animFrame 0 the offset is multiplied away, so letters move only
						// while a pending action sets it to 1. Example: letter 0 gets +1 and
						// letter 1 gets -1, and on frames divisible by 3 the signs swap.
						if (frame % 3 == 0)
							slideOffset = (byte)-slideOffset;
						
						// Glyph n is the 8 by 9 cell starting at column n*8 of the font image.
						dg.drawPixels(fontPixels,true,textRows[0][i] << 3,321,10 + (i << 3),115 + slideOffset * animFrame,8,9,0,4444);
					}
					textRows = null;
				}
				
				/*MAINMENU*/
				if (menuActive == 1)
				{
					// Starting at menuOffset skips entry 0 when it is hidden; entry i sits at y
					// 48+i*10.
					for (i = menuOffset; i < 6; i++)
					{
						textRows = new byte[][]{{17,4,18,20,12,4},{13,4,22,37,6,0,12,4},{7,8,36,18,2,14,17,4},{2,14,13,19,17,14,11,18},{2,17,4,3,8,19,18},{4,23,8,19}};
						
						if (selection == i)
						{
							// the selected entry blinks and wobbles
							if (frame > speed)
							{
								for (j = 0; j < textRows[i].length; j++)
								{
									if (j % 3 == 0)
										slideOffset = 1;
									else
										slideOffset = -1;
									if (frame % 3 == 0)
										slideOffset = (byte)-slideOffset;
									
									dg.drawPixels(fontPixels,true,textRows[i][j] << 3,321,62 + (j << 3),48 + i * 10 + slideOffset * animFrame,8,9,0,4444);
									// Returns the scratch offset to 0, which keyPressed requires
									// before it accepts the select key.
									slideOffset = 0;
								}
							}
						}
						else
						{
							for (j = 0; j < textRows[i].length; j++)
								dg.drawPixels(fontPixels,true,textRows[i][j] << 3,321,62 + (j << 3),48 + i * 10,8,9,0,4444);
						}
						textRows = null;
					}
				}
			}				
			else if ( (stage == 7)||(stage == 8)||(stage == 9) )
			{
				// Nothing is drawn until the banner has loaded.
				if (bannerPixels != null)
				{
				  dg.drawPixels(bannerPixels, true, 0, 128, 0, 0, 128, 128,0,4444);
				
				  /*FILLRECT*/
				  dg.setARGBColor(0xaa000000);
				  // The panel is centred on y 62 with height slideOffset*10; at the fully open
				  // value 9 it spans y 17 to 107.
				  g.fillRect(  8, 62 - slideOffset * 5, 112, slideOffset * 10);	
				  dg.setARGBColor(0xeeffffff);			  			 
				  g.drawRect(  8, 62 - slideOffset * 5, 112, slideOffset * 10);
				  		  				  				  				  				  
				  // While closing, only the shrinking panel is drawn.
				  if (pendingAction != 2)
				  {
					  if (stage == 7)				
				    	textRows =new byte[][]{{2,17,4,3,8,19,18}};
					  else if (stage == 8)
						textRows = new byte[][]{{7,8,36,18,2,14,17,4}};						
					  else if (stage == 9)
						textRows = new byte[][]{{2,14,13,19,17,14,11,18}};						
				    				  
					  /*DRAWTEXT*/						
					  for (j = 0; j < textRows[0].length; j++)					        
					    	dg.drawPixels(fontPixels,true,textRows[0][j] << 3,321,34 + (j << 3),2,8,9,0,4444);	
					  			       				     	     	      
					  /*LASERLOGO*/						          						    
					  dg.drawPixels(itemPixels,true,603,66,2,117 + animFrame,11,7,0, 4444); 
					
					  // Contents appear only once the panel is fully open, at slideOffset 9.
					  if ( (slideOffset > 8) && (stage == 8) )
				      {
						/*DATA*/
						textRows = new byte [][]{{11,4,21,4,11,36,27},{11,4,21,4,11,36,28},{11,4,21,4,11,36,29},{11,4,21,4,11,36,30},{11,4,21,4,11,36,31},{11,4,21,4,11, 36,32}};	  				  
						
						// Large-font glyph n is the 7 by 7 cell at column n*7, and letters advance
						// 5 pixels; records are 14 pixels apart.
						for (i = 0; i< 5; i++)
						   for (j=0; j< 7; j++)
					            dg.drawPixels(largeFontPixels,true, textRows[i][j] * 7,287,12 + j * 5,31 + i * 14,7,7,0,4444);  				  	  				  				  				  				  				  
						// Stored initials go at x 96 and the score digits below at x 55, on the
						// same row as their label.
						for (i = 0; i< 5; i++)
						   for (j=0; j< 3; j++)
							   dg.drawPixels(largeFontPixels,true, records[i][j] * 7,287,96 + j * 5,31 + i * 14,7,7,0,4444);
								
						// Digit d uses glyph 26+d, so the padding value 11 draws glyph 37.
						for (i = 0; i< scoreDigits.length; i++)
						   for (j=0; j< scoreDigits[i].length; j++)
							   dg.drawPixels(largeFontPixels,true,( 26 + scoreDigits[i][j]) * 7, 287,55 + j * 5,31 + i * 14,7,7,0,4444);  					 	  				  				  				  				  				  

						return;
					  }						
					  else if ( (slideOffset > 8) && (stage == 9) )
					  {									
						/*DATA*/
					    textRows = new byte [][]{{27,37,36,36,37,9,20,12,15,37,11,4,5,19},{28,37,36,36,37,9,20,12,15,37,20,15},{29,37,36,36,37,9,20,12,15,37,17,8,6,7,19},{30,37,36,36,37,12,14,21,4,37,11,4,5,19},{31,37,36,36,37,0,19,19,0,2,10},{32,37,36,36,37,12,14,21,4,37,17,8,6,7,19},{34,37,36,36,37,11,14,14,10,37,3,14,22,13}};	  				  
					    										
					    // Rows are 8 pixels apart, starting at y 34.
					    for (i=0; i<7; i++)					
						   for (j=0; j<textRows[i].length; j++)
					            dg.drawPixels(largeFontPixels,true,textRows[i][j] * 7,287,26 + j * 5,34 + (i << 3),7,7,0,4444);  				  				
						  
					    return;
					  }
					  else if ( (slideOffset > 8) && (stage == 7) )
					  {
						// Centre x and y of each page-one row; a row starts len*7/2 left of its
						// centre, so a 4-letter row centred at 67 starts at 53.
						byte[] pageOneX = {67,78,75,78,75,73,75};
						byte[] pageOneY = { 22,30,46,54,62,78,86};
					
					    textRows =new byte[][]{{12,0,20,8},{19,7,4,37,18,7,8,7,37,19,25,20,37,3,14,6},{36,6,0,12,4,37,3,4,18,8,6,13,36},{12,4,11,21,8,13,37,1,0,13,0,17,4,18},{13,8,13,14,37,1,0,13,0,17,4,18},{36,6,17,0,15,7,8,2,18,36},{13,8,13,14,37,1,0,13,0,17,4,18}};	
					    // Page one shows while scrollCounter is 0 or below, page two after that.
					    if (scrollCounter <= 0)
					    {
					    	for (i = 0; i < 7; i++)					        
					    	  for (j = 0; j < textRows[i].length; j++)					        
					    	    dg.drawPixels(largeFontPixels,true,textRows[i][j] * 7,287,pageOneX[i] - textRows[i].length * 7/2 + j * 5, pageOneY[i] + 4,7,7,0,4444);					  					  		
					    }
					    else
					    {
					    	byte[] pageTwoX = {70,78,82,78,75,77,74,72};
							
					    	byte[] pageTwoY = { 22,30,46,54,62,78,86,94};
					    	
					    	for (i = 0; i < 8; i++)					        
					    	{
					    	      textRows =new byte[][]{{36,15,17,14,6,17,0,12,12,8,13,6,36},{12,4,11,21,8,13,37,1,0,13,0,17,4,18},{36,12,20,18,8,2,37,0,13,3,37,18,14,20,13,3,18,36},{12,4,11,21,8,13,37,1,0,13,0,17,4,18},
							         {13,8,13,14,37,1,0,13,0,17,4,18},{36,6,0,12,4,37,19,4,18,19,4,17,18,36},{9,4,13,13,8,4,37,17,0,6,14},{18,0,17,0,7,37,24,20}};

					    	      for (j = 0; j < textRows[i].length; j++)					        
					    		  {
					    			  // The first row of page two spaces letters 6 pixels apart
					    			  // instead of 5.
					    			  if (i == 0)
					    			     dg.drawPixels(largeFontPixels,true,textRows[i][j] * 7,287,pageTwoX[i] - textRows[i].length * 7/2 + j * 6, pageTwoY[i],7,7,0,4444);
					    			  else 
					    			     dg.drawPixels(largeFontPixels,true,textRows[i][j] * 7,287,pageTwoX[i] - textRows[i].length * 7/2 + j * 5, pageTwoY[i],7,7,0,4444);			    			  
					    		  }	
					    	}										    
					    }
					    textRows = null;					  					 								
					  }
				  }	
				}
			}			
		}			 

}

/**
 * Each pass runs the stage animation, then any pending action, then a synchronous repaint and a
 * frameDelay sleep; the loop ends once stopped is set.
 */
public final void run()
	{
		while (stopped == 0)
		{																																				
			if (stage == 5)
			{
				// Stage 5 lasts one pass: it resets the blink timing, loads the figure, beam,
				// blink and font images, and starts the intro tune.
				speed = 10;
				tick = 0;				
						
				try{blinkPixels =  loadPixels(Image.createImage("/bl")); figurePixels =  loadPixels(Image.createImage("/w")); lightPixels =  loadPixels(Image.createImage("/l"));  fontPixels = loadPixels(Image.createImage("/f")); playSound((byte)-1,(byte)0);}
				catch(IOException e){}					
				// the menu stage is painted only once its images are loaded
				stage++;
				repaint(0,0,128,128);
				
			}
			
			else if (stage == 6)
			{
				// Blink timing: tick climbs to tickLimit, the blink then stays shown while cycle
				// counts 11 passes, and a new limit is drawn.
				if (tick < tickLimit)
				    tick++;
			    else
				{
			    	cycle++;
			    	if (cycle > 10)
			        {
			            cycle = 0;
			            // Math.abs of a random int, modulo 127, sets the next pause length.
			            tickLimit = (byte)(Math.abs(new Random().nextInt()) % 127);			            
			            tick = 0;
			        }
				 	// Only the blink area is repainted.
				 	repaint(27, 57, 14, 16); 
			    }
			    
			    /*LIGHTBEAM*/
			    if (bounceY < 2)
				  	bounceY += 2;
					else
				{	   				   					
					// The beam climbs 2 per pass from -40 to 2; each bounce then goes 2, -2, 0, 2,
					// and after the third bounce it stays at 2.
					if (bounceCount < 3)
					{
					    bounceY -= 4;									
						bounceCount++;
					}				
				}
				repaint(26, 0, 100, 60); 
						    
				/*PLAYER*/
				frame++;
				// Every 21 passes the figure swaps frame and steps 9 pixels. Example: from 140 it
				// steps left to -31, flips and moves to -22 in the same pass, walks right to 158,
				// then flips back.
				if (frame > 20)
				{
					phase++;
					if (phase >= 2)
						phase = 0;
					
					/*MOVEMENTFLIP*/
					if ( (bodyX > -30) && (flip == 0) )
						bodyX -= 9;
					else							
						flip = DirectGraphics.FLIP_HORIZONTAL;
					if ( (bodyX < 150) && (flip == DirectGraphics.FLIP_HORIZONTAL) )
						bodyX += 9;
					else
						flip = 0;															
																		    														
					frame = 0;
				
				}
				repaint(0, 124, 128, 26);
				
			}
			else if ( (stage == 7) || (stage == 8) || (stage == 9) )
			{
				tick++;
				// Every 8 passes the logo offset steps 2, 1, 3 and repeats; from 0 the first value
				// is 2.
				if (tick > 7)
				{
					/*LASERLOGO*/
					animFrame = (byte)((animFrame + 1) % 3 + 1);					
					tick = 0;
				}
				repaint(2, 117, 11, 10);
			         
				// the panel slides open, and closes again once leaving was requested
				if ( (slideOffset <= 8) && (pendingAction == 0) )
				{
					// Opening: rises 1 per pass from 0 to 9.
					slideOffset++;
					repaint(8, 62 - slideOffset * 5, 112, slideOffset * 10);
					frame = 0;
				}
				else if ( (slideOffset >= 0) && (pendingAction == 2) )
				{
					// Closing: falls 1 per pass; when it reaches 0, the pendingAction 2 branch
					// below leaves the stage.
					slideOffset--;
					repaint(8, 0, 112, 128);
					frame = 0;
				}
				else
				{
					// The panel has settled, so the close key is accepted.
					stepFlag = 0;
					frame = 0;
				}
				  			
			    // Page one shows for scrollCounter -127 to 0, which is 128 passes, and page two
			    // for 1 to 126; the two repaints below redraw the panel at each switch.
			    scrollCounter++;
			
				if (scrollCounter == 127)
				{
				  	scrollCounter = -127;	
					repaint(8, 0, 112, 128);						
				}
				if (scrollCounter == 1)
					repaint(8, 0, 112, 128);									  	
			}
			// Prompt accepted: the letters wobble for 24 passes, then the menu appears.
			if (pendingAction == -1)		    	
		    {
		    	speed = -1;   	
		    	timer++;
		    	if ( (timer < 25) )  
		    	{
		    	    animFrame = 1;		    	
		    	}
		    	else 
		        {
		    	   animFrame = 0;
		           timer = 0;	           
		           pendingAction = 0; 
		           speed = 10;
		           menuActive = 1;
		        }			
		    }
		    else if (pendingAction == 1)
		    {
		    	// Menu choice: the letters wobble for 19 passes, then the chosen entry runs.
		    	speed = -1;
		    	timer++;		    	
		    	if (timer < 20)
		    	{
		    		    animFrame = 1;
		    		    stepFlag = 1;
		    	}
		    	else
		    	{ 
		    		// Entries 0 and 1 end this canvas and start a GameCanvas; entry 1 first
		    		// deletes record store "b" and passes different arguments.
		    		if ( (selection == 1) || (selection == 0) )
		    		{
		    		   shutdown();
		    		   if (selection == 1)
		    		   {
		    	          try
		     	          {
		                     RecordStore.deleteRecordStore("b");
		                  }
		                  catch (RecordStoreException e){}					
				
		                  midlet.canvas = new GameCanvas(display, midlet, (byte)0, (byte)1, (byte)1);
		    		   }	
		    		   else 
		    		   {
		    			   midlet.canvas = new GameCanvas(display, midlet, (byte)0, (byte)0, (byte)0);
		    		   }		    		   
		    		   display.setCurrent(midlet.canvas);		    		   
		    		   // shutdown has already set stopped, so the loop ends after this pass.
		    		   midlet.controller = null;
		    		   display = null;
		    		   System.gc();	
		    		}
		    		else if ( (selection == 4) || (selection == 3) || (selection == 2) )
		    		{
		    			// Entries 2, 3 and 4 open stages 8, 9 and 7; the stage 6 images are
		    			// dropped before the panel images load.
		    			if (selection == 2)
		    				stage = 8;
		    			else if (selection == 3)
		    					 stage = 9;
		    			else if (selection == 4)
		    				    stage = 7;		    			
		    				   
		    			    figurePixels = null;
		    			    blinkPixels = null;
		    			    backgroundPixels = null;

		                    slideOffset = 0;
		                    
		                    try
		            	    {
		                       itemPixels = loadPixels(Image.createImage("/it"));
		                       largeFontPixels = loadPixels(Image.createImage("/f2"));
		                       bannerPixels = loadPixels(Image.createImage("/b2"));
		            	    }
		            	    catch(IOException e){}
		            	    System.gc();
		    		}
		    		else if (selection == 5)
		    		{
		    			midlet.exit();
		    		}
		    	
		    		// Clears the pending action, so the next pass runs the new stage or the menu
		    		// normally.
		    		animFrame = 0;
		    		timer = 0;
		    		pendingAction = 0;								
                    speed = 10;							
                    repaint(0,0,128,128);						
		    	}		    	
		    }
			else if (pendingAction == 2)
			{												
				// Leaves only once the panel has fully closed: it frees the panel images, reloads
				// the stage 6 ones and replays the intro tune.
				if(slideOffset == 0)
				{									
					bannerPixels = null;
					largeFontPixels = null;
					itemPixels = null;
					  System.gc();
						
					  try{ backgroundPixels = loadPixels(Image.createImage("/s")); blinkPixels =  loadPixels(Image.createImage("/bl")); figurePixels =  loadPixels(Image.createImage("/w"));}
					  catch(IOException e){}
					  
					  stage = 6;
					  pendingAction = 0;
					  animFrame = 0;
					  // Starting at -120 shortens page one to 121 passes on the next visit.
					  scrollCounter = -120;
					  playSound((byte)-1,(byte)0);	
				}													
	            	 
				repaint(0,0,128,128);
			}
				
			   // Paints the requested regions before sleeping.
			   serviceRepaints();

		   try{Thread.sleep(frameDelay);}
	 	   catch(Exception e){}
		}
	 }
 
	  /**
	   * Only sets state for run; nothing is drawn or loaded here.
	   */
	  protected final void keyPressed( int key ) 
	 {
		// Before the menu shows, any key starts the prompt action once the beam has finished; the
		// click plays only on the first press.
		if ((stage == 6) && (menuActive == 0) && (bounceCount == 3) )
		{		
			if (pendingAction != -1)	
			    playSound((byte)0,(byte)1);  
			pendingAction = -1;
		}
		/*MAINMENU*/
		// While a chosen entry waits its 20 passes, the menu takes no key, so the chosen entry runs.
		else if ( (stage == 6) && (menuActive == 1) && (pendingAction != 1) )
		{
			   // -1 and -2 are the FullCanvas up and down arrows. Moving up past the first visible
			   // entry wraps to 5.
			   if ( (key == KEY_NUM2) || (key ==  -1) )
			   {
				   // Example with entry 0 hidden: up from 1 goes to 5, and down from 5 goes to 1.
				   if  (selection > 1)
				   {
					    selection--;
				   }
				   else if (selection == 1)
				   {				            
				      if (menuOffset == 0)
					     selection--;
					  else selection = 5;
				   }                     																		 							  						
				   else selection = 5;
				   playSound((byte)1,(byte)1);								   
				 }
				 else if ( (key == KEY_NUM8) || (key ==  -2) )
				 {												 
					if (selection < 5)
					{									
						    selection++;
					}
					else if (selection == 5)//if exit selected
					{
					        if (menuOffset == 0)
						    selection = 0;
						    else selection = 1;
					}								 
					playSound((byte)1,(byte)1);	
				 }
		         else if ( (key == -6) || (key ==  -7) || (key == KEY_NUM5) ) 
		         {						       
		             /*SELECT*/
                     if (slideOffset == 0)
				     {
					    // pendingAction 1 makes run carry out the selected entry after 20 passes.
					    playSound((byte)0,(byte)1);
					    pendingAction = 1;
				     }
		         }
		    }
		  
			else if (((stage == 7)||(stage == 8)||(stage == 9)) && ( (key == KEY_NUM5) || (key ==  -6) ))
		    {
		        // Closing is accepted only after the panel has settled; the tone plays only on the
		        // first press.
		        if (stepFlag == 0)
		       {
		    	     if (pendingAction != 2)
 					 	   playSound((byte)2,(byte)1);
 					 pendingAction = 2;
		       }
		    }
		 }


		protected final void keyReleased(int key) 
		{
		}

		
		/**
		 * Stops the loop and paint, releases the sound, and drops all array fields.
		 */
		protected final void shutdown() 
		{
		    stopped = 1;

		    thread = null;

		    if (sound != null)
		        sound.release();
		    sound = null;
		    
			bannerPixels = null;

		    itemPixels = null;

		    largeFontPixels = null;

		    fontPixels = null;

		    figurePixels = null;

		    lightPixels = null;

		    blinkPixels = null;

		    backgroundPixels = null;
		    
		    soundData = null;
		    
		    scores = null;
		    
			scoreDigits = null;
			
			records = null;
			
			frameOffsets = null;

			spriteSizes = null;
			
			indexTable = null;

			textRows = null;
		 }


	    /**
	     * Draws the image onto a blank image of the same size and reads it back as 4444 shorts,
	     * one per pixel, with row length equal to the width; a 128 by 128 image gives 16384
	     * entries.
	     */
	    private static short [] loadPixels(Image p)
		{
	         int w = p.getWidth();
	         int h = p.getHeight();
	         short pixels[] = new short[w * h];
	         DirectGraphics dg;
	         Graphics g = DirectUtils.createImage(w,h,0).getGraphics();
	         dg = DirectUtils.getDirectGraphics(g);
	         dg.drawImage(p, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
	         dg.getPixels(pixels, 0, w, 0, 0, w, h,4444);
	         System.gc();
	         return pixels;
	    }
	    
	    
	    
	    /**
	     * Packs a record as 3 initial bytes followed by a 4-byte big-endian score, 7 bytes in all;
	     * initials needs at least 3 entries.
	     */
	    private static byte[] encodeRecord(byte[] initials, int score) 
		{
    		ByteArrayOutputStream bytes= null ;  
    		DataOutputStream out= null ;
             
    		bytes = new ByteArrayOutputStream() ;
    		out = new DataOutputStream(bytes) ; 
    	 	
	    	try 
	    	{
	    		for( byte i=0;  i<3;i++ ) {out.writeByte(initials[i]);}
                
                out.writeInt(score) ;

			} catch (IOException e) {}
	    	  
	    	  return bytes.toByteArray() ; 
		}

		
		
		
		
		/**
		 * Creates store "a" and adds five identical default records; in a new store they get ids 1
		 * to 5, which loadRecords reads.
		 */
		private final void saveRecords() 
		{	  
			RecordStore rs = null;
    		byte[] b;
    	    
        	try 
    		{
			   rs = RecordStore.openRecordStore("a",true);  

			   byte[] initials = {12,0,20};
					
			   for ( byte j = 0; j < 5; j++) 
			   {
				  b = encodeRecord(initials,500);
			      rs.addRecord(b,0,b.length);
			   }
			   rs.closeRecordStore() ;
			   		 
				} catch (RecordStoreException e) {}    
				 
		}

		
		
		/**
		 * Reads records 1 to 5 into records and scores, then builds the score digits; a
		 * RecordStoreException skips the rest, buildScoreDigits included.
		 */
		private final void loadRecords() 
		{
		   RecordStore rs; 
    	   byte[] b; 
           DataInputStream in; 
		    
    	   try 
		   {		
    		  rs = RecordStore.openRecordStore("a",false); 
    		  records = new byte[5][3];
    		  scores = new int[5];
    		
        	  for(byte j=0; j<5; j++) 
    		  {
    			b = new byte[128];
        		// Each record is copied into a 128-byte buffer, and only its first 7 bytes are
        		// parsed.
        		rs.getRecord(j+1, b, 0) ;   
        	
        		in = new DataInputStream(new ByteArrayInputStream(b));
        	 	try 
        	 	{
        	 	    for(byte k=0; k < 3; k++) records[j][k] = in.readByte();
        	 	    scores[j]  = in.readInt();
        				
        		} catch (IOException e) {}
        	 	
        	  }  
          
           buildScoreDigits();
        	   
           rs.closeRecordStore(); 
			
		   }catch (RecordStoreException e) {} 
		} 
		
		
		/**
		 * Turns each score into six glyph indices, padded on the left with 11: 500 becomes 11, 11,
		 * 11, 5, 0, 0.
		 */
		private final void buildScoreDigits() 
		{
			final char[] numbers = {'0','1','2','3','4','5','6','7','8','9'};

			char[] scoreChars;
			
			byte padBytesNum;
			
			scoreDigits = new byte[5][];
			
			int j;
			
			byte i;
			
			for (j = 0; j < 5; j++)
			
			{
			
			 //each score is converted to a char array...
			
		    scoreChars =  Integer.toString(scores[j]).toCharArray();
			
			// A score must fit in six characters, so that padBytesNum is not negative.
			scoreDigits[j] = new byte[6];	
			
			//left padding up to six places
			padBytesNum = (byte)(6 - scoreChars.length);
			
			for (i = 0; i < padBytesNum; i++) 
			
				{
				
					scoreDigits[j][i] = 11;
				
				}
			
			//place the digit indices after the padding
			for (i = 0; i < scoreChars.length; i++)
			
				  //map each digit character to its index
				for (byte k = 0; k < numbers.length; k++)
					
					if (scoreChars[i] ==  numbers[k])
						
						scoreDigits[j][i + padBytesNum] = k;	
			
			}
			
		}
		
		
	/**
	 * loop is passed to play as its loop count. The tone is rebuilt from soundData on every call,
	 * and the Sound before it is released.
	 */
	private final void playSound(byte soundId, byte loop)
	{
	    // Picks the tone data by id: -1 is the tune for entering stage 6, 0 the select click, 1
	    // the menu move click, and 2 the panel close tone.
	    if (soundId == -1)	
	    {
	    	soundData = new byte[]{(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x40,(byte)0x04,(byte)0x00,(byte)0xC9,(byte)0x20,(byte)0xA6,(byte)0x57,(byte)0xAC,(byte)0x92,(byte)0x2C,(byte)0x26,(byte)0xC2,(byte)0xCC,(byte)0x34,(byte)0xC5,(byte)0x11,(byte)0x62,(byte)0x4D,(byte)0x30,(byte)0x83,(byte)0x0D,(byte)0x31,(byte)0x44,(byte)0x50,(byte)0x45,(byte)0x89,(byte)0x34,(byte)0xC2,(byte)0x2C,(byte)0x51,(byte)0x14,(byte)0x24,(byte)0xD3,(byte)0x14,(byte)0x45,(byte)0x09,(byte)0x36,(byte)0xC5,(byte)0x11,(byte)0x45,(byte)0x72,(byte)0x2C,(byte)0x26,(byte)0xC2,(byte)0xCC,(byte)0x32,(byte)0xC4,(byte)0x99,(byte)0x62,(byte)0x88,(byte)0xB0,(byte)0x93,(byte)0x0A,(byte)0xB1,(byte)0x26,(byte)0x18,(byte)0xA2,(byte)0x2C,(byte)0x2A,(byte)0xC2,(byte)0x68,(byte)0x20,(byte)0xC2,(byte)0x64,(byte)0x20,(byte)0x84,(byte)0x9B,(byte)0x62,(byte)0x89,(byte)0xB0,(byte)0xB3,(byte)0x09,(byte)0xB1,(byte)0x26,(byte)0x58,(byte)0x55,(byte)0x84,(byte)0x58,(byte)0x4D,(byte)0x24,(byte)0xCC,(byte)0x41,(byte)0x05,(byte)0x56,(byte)0x65,(byte)0x6A,(byte)0x24,(byte)0xB2,(byte)0x69,(byte)0x26,(byte)0x92,(byte)0x09,(byte)0x49,(byte)0xB6,(byte)0x28,(byte)0x9B,(byte)0x0B,(byte)0x30,(byte)0xCB,(byte)0x12,(byte)0x65,(byte)0x87,(byte)0x18,(byte)0xA2,(byte)0x2C,(byte)0x30,(byte)0xC2,(byte)0xC6,(byte)0x20,(byte)0x85,(byte)0x91,(byte)0x19,(byte)0x16,(byte)0x10,(byte)0x62,(byte)0x8E,(byte)0x34,(byte)0x84,(byte)0x0D,(byte)0xB4,(byte)0x84,(byte)0x0D,(byte)0x34,(byte)0x84,(byte)0x0C,(byte)0xB0,(byte)0x83,(byte)0x0C,(byte)0x38,(byte)0x00};   
	    }	
	    else if (soundId == 0)
	    {
	    	soundData = new byte[]{(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x51,(byte)0xC1,(byte)0x85,(byte)0xCD,(byte)0xCC,(byte)0x04,(byte)0x00,(byte)0x37,(byte)0x30,(byte)0xCB,(byte)0x6A,(byte)0x31,(byte)0x04,(byte)0x98,(byte)0x85,(byte)0x45,(byte)0x11,(byte)0x81,(byte)0x08,(byte)0x57,(byte)0x31,(byte)0x04,(byte)0x98,(byte)0x82,(byte)0x88,(byte)0xC0,(byte)0x84,(byte)0x2A,(byte)0x18,(byte)0x82,(byte)0x4C,(byte)0x41,(byte)0x44,(byte)0x60,(byte)0x40,(byte)0x04,(byte)0x00,(byte)0x40,(byte)0x80,(byte)0x00};
	    }
	    else if (soundId == 1)
	    {
	    	soundData = new byte[]{(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x40,(byte)0x04,(byte)0x00,(byte)0x0D,(byte)0x24,(byte)0xCB,(byte)0xE6,(byte)0xA8,(byte)0xA2,(byte)0xB0,(byte)0x00};
	    }
	    else if (soundId == 2)
	    {
	    	soundData = new byte[]{(byte)0x02,(byte)0x4A,(byte)0x3A,(byte)0x61,(byte)0x11,(byte)0xA5,(byte)0xCD,(byte)0x8D,(byte)0xC9,(byte)0x95,(byte)0x95,(byte)0xD0,(byte)0x04,(byte)0x00,(byte)0x1B,(byte)0x22,(byte)0xCB,(byte)0x6B,(byte)0x27,(byte)0x72,(byte)0xF0,(byte)0xAE,(byte)0x82,(byte)0x6C,(byte)0x49,(byte)0x88,(byte)0x28,(byte)0x9C,(byte)0x00,(byte)0x00};
	    }
		
		if (sound != null)
			sound.release();
		// A new Sound is made on each call, and init loads the tone data into it.
		sound = new Sound(0,200L);
		sound.init(soundData,Sound.FORMAT_TONE);
		soundData = null;
		sound.play( loop );
		
	}

	
	/**
	 * Does nothing when the canvas is hidden; the thread keeps running.
	 */
	public final void hideNotify()
	{		  	    			
	}
	
}
