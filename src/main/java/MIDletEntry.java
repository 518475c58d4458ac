import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.TextInputView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Application entry. It routes view changes, computes and loads result files, keeps the daily
 * result and derives layout globals from the display size.
 */
public class MIDletEntry
   extends App
{
   /**
    * One-based index of the current result file, shared by all views.
    */
   static int result = 1;
   
   // last key variable
   int lastkey;
   
   // go to view after current view is left
   int viewGoto = App.SYSTEMVIEW_NONE;
   
   /** Called before a view prior to change */
   protected void onViewChange( int view, int prevView )
   {
      // Besides the per-view work, a request for the main view is first turned into the ad view,
      // and the main view is kept in viewGoto. The next view change then shows that stored view
      // whatever was requested. If LunastreamsAd.activationOK() fails at that point, the exit view
      // is activated.
      if( view == getGlobalValueInt( "view.calc" ) )
      {
         // Read current year
         Calendar tod = Calendar.getInstance();
         // A year later than the system year sends the user back to the date input. The prompt
         // gets a "(<= year) " prefix only while it has no "(", so repeated rejections don't stack
         // prefixes. This path calls super directly and skips the ad routing below.
         int year = tod.get( Calendar.YEAR );

         // Read input value for year
         int inputYear = getGlobalValueInt( "input.2" );

         // Check current year with the input of the user 
         if( inputYear > year )
         {
            // Users input for the year is greater then the current year in the system
            // Correct the next view to the referencing datetime view
            int dateView = getGlobalValueInt( "view.input2" );
            
            // Check if prefix was not already set
            if( getGlobalValue( "str.enterdate", "" ).indexOf( "(" ) == -1 )
            {
               // Modify value for prompt
               setGlobalValue( "str.enterdate", "(<= " + year + ") " + getGlobalValue( "str.enterdate", "" ) );
            }
            
            // Reroute request
            super.onViewChange( dateView, prevView );
            
            // Done by rerouting
            return;
         }
      }
      
      if( view == getGlobalValueInt( "view.result" ) )
      {
         // An accumulated score wins over the input-derived result.
         calcResult();
      }
      
      else if( view == getGlobalValueInt( "view.result-today" ) )
      {
         // Today's result defaults to 1 when none is stored.
         result = getGlobalValueInt( "result.today", 1 );
         
         clearResult();
         loadResultFile( result );
      }
      
      else if( view == getGlobalValueInt( "view.result-all" ) )
      {
         // Only the index is reset here; ResultTitle loads the files while browsing.
         result = 1;
      }
      else if( view == getGlobalValueInt( "view.main" ) )
      {
         // Reset result calculator
         App.setGlobalValue( "result.score" , "" );
         // Clearing these makes the next round start with no score and no group, so calcResult
         // falls back to the input-based result.
         App.setGlobalValue( "result.group" , "" );
      }
      
      // Follow and process goto if any
      int viewNow = view;
      
      // Check if goto is set
      if( viewGoto != App.SYSTEMVIEW_NONE )
      {
         // Go to recent set view
         viewNow = viewGoto;
         
         // Reset goto
         viewGoto = App.SYSTEMVIEW_NONE;
         
         // Check for ad activation condition
         if( !LunastreamsAd.activationOK() )
         {
            // Activation failed - exit the application
            App.activateView( App.SYSTEMVIEW_EXIT );
         }
      }
      else
      {
         // Reset goto
         viewGoto = App.SYSTEMVIEW_NONE;
         
         // Check if current top view is the main view
         if( view == getGlobalValueInt( "view.main" ) )
         {
            // Yes - set goto and show the ad first
            viewGoto = view;
         }

         // Check if the ad should show first
         if( viewGoto != App.SYSTEMVIEW_NONE )
         {
            // Show ad view now
            viewNow = App.getGlobalValueInt( "view.ad" );
         }
      }
      
      // Show requested view
      super.onViewChange( viewNow, prevView );
   }
   
   /**
    * Blanks every field a result file may set, so values from a previous result can't remain when
    * the next file lacks them. The header falls back to str.main.
    */
   public static void clearResult()
   {
      setGlobalValue( "result.title", "" );
      setGlobalValue( "result.text", "" );
      setGlobalValue( "result.text-long", "" );
      setGlobalValue( "result.img", "" );
      setGlobalValue( "result.header", App.getGlobalValue( "str.main" ) );
      setGlobalValue( "prop.a" , "" );
      setGlobalValue( "prop.b" , "" );
   }
   
   /**
    * The result is always in 1..items, where items is read from "<group>.result.items", or from
    * "result.items" without a group.
    */
   private void calcResult()
   {
      clearResult();
      
      // Check result group
      String rg = App.getGlobalValue( "result.group", "" );
      if( rg.length() > 0 )
      {
         // Keys use "." after the group, while loadResultFile uses "_" in file names.
         rg += ".";
      }
      
      // Check for score setting
      int score = App.getGlobalValueInt( "result.score", -1 );
      // Whether the score string is empty decides the mode. The int is only used when the string
      // is not empty.
      String sScore = App.getGlobalValue( "result.score", "" );
      
      System.out.println( "SCORE: " + sScore );
      
      if( sScore.length() > 0 )
      {
         // The score is clamped into 1..resultMax. With 5 items, a score of 7 gives 5, and 0 or -3
         // gives 1.
         int resultMax = App.getGlobalValueInt( rg + "result.items", 1 );
         
         // Check if score exceeds normal result range
         if( score > resultMax )
         {
            score = resultMax;
         }
         
         // Check minimum
         if( score <= 0 )
         {
            score = 1;
         }
         
         
         result = score;
         
         System.out.println( "RESULT: " + result );
      }
      
      // Calculate result if not set yet
      else 
      {
         // Read result count to calculate from
         int resultMax = App.getGlobalValueInt( rg + "result.items", 1 );
         
         // Every input is concatenated, missing ones as "-", and lowercased so letter case never
         // changes the outcome. Each character is weighted by its position, so "ab" gives 'a'*0 +
         // 'b'*1 = 98. The first character therefore never affects resultSeed.
         long resultSeed = 0;
         long propASeed = 0;
         long propBSeed = 0;
         boolean propSwitch = true;
         
         // Read first input value
         String inputTxt = App.getGlobalValue( "input.1", "-" );
         for( int ip = 2; ip <= App.getGlobalValueInt( "input.items", 1 ); ip++ )
         {
            // Append following input text
            inputTxt += App.getGlobalValue( "input." + ip, "-" );
         }
         inputTxt = inputTxt.toLowerCase();
         
         // Make a number from text input
         for( int i = 0; i < inputTxt.length(); i++ )
         {
            char c = inputTxt.charAt( i );
            
            // Use sequence in value to make it different for same letter
            // at different position
            resultSeed += (c*i);
            
            // Get random prop descriptor values
            if( propSwitch == true )
            {
               propASeed += inputTxt.charAt( i );
            }
            else
            {
               propBSeed += inputTxt.charAt( i );
            }
            
            if( propSwitch == false )
            {
               propSwitch = true;
            }
            else
            {
               propSwitch = false;
            }
         }

         // Read prediction
         Random number = new Random();

         // Create number from input
         number.setSeed( resultSeed );
         
         // Get number
         result = number.nextInt() % resultMax;

         // Because the Random is seeded from the input, the same input always gives the same
         // result. nextInt() % resultMax lies in -(resultMax-1)..resultMax-1. Negating and adding
         // one maps it into 1..resultMax, so -3 with 5 items becomes 4.
         if( result < 0 )
         {
            result = -result;
         }
         
         result++;
         
         // Limit result index to valid range
         if( result == 0 )
         {
            result = 1;
         }

         if( result > resultMax )
         {
            result = resultMax;
         }
         
         // Get random prop descriptor values
         setGlobalValue( "prop.a" , getProp( "a", number.nextLong() ) );
         // Both props are drawn from the same seeded sequence right after the result. Reordering
         // or adding nextInt/nextLong calls changes every value that follows.
         setGlobalValue( "prop.b" , getProp( "b", number.nextLong() ) );
      }
      
      // Read resultfile depending on result number 
      loadResultFile( result );
   }
   
   /**
    * Loads the descriptor file named by "props.<set>.file" and returns the text "prop.<set>.<n>"
    * for a seed-chosen n in 1..items. Returns "" when there is no file or the file defines no
    * items.
    */
   private String getProp( String propSet, long seed )
   {
      String ret = "";
      
      String propFile = getGlobalValue( "props." + propSet.toLowerCase() + ".file", "" );
      
      // The count is set to "0" first, so a missing file or one without a count can't leave a
      // previous set's count in place.
      setGlobalValue( "prop." + propSet.toLowerCase() + ".items", "0" );
      
      if( propFile.length() > 0 )
      {
         // Load property descriptor values
         loadGlobalValues( propFile );
      }
      
      // Read result count from descriptor data
      int resultMax = App.getGlobalValueInt( "prop." + propSet.toLowerCase() + ".items", 0 );
      if( resultMax > 0 )
      {
         Random number = new Random();

         // Create number from input
         number.setSeed( seed );

         // Get number
         int i = number.nextInt() % resultMax;

         // Make index positive and one-based
         if( i < 0 )
         {
            // Same mapping as the main result: a remainder of -2 with 4 items becomes index 3.
            i = -i;
         }
         i++;

         // Limit result index to valid range
         if( i == 0 )
         {
            i = 1;
         }
         if( i > resultMax )
         {
            i = resultMax;
         }
         
         // Read text
         ret = getGlobalValue( "prop."+propSet.toLowerCase()+"." + i );
      }
      
      // Return text resource
      return ret;
   }
   
   /**
    * Builds "/<group>_result<n>_<lang>.prop", so group g, result 3 and language en give
    * "/g_result3_en.prop". Without a group it is "/result3_en.prop".
    */
   public static void loadResultFile( int resultNr )
   {
      // Store result number for view
      setGlobalValue( "result.number", "" + resultNr );
      
      // Check result group
      String rg = App.getGlobalValue( "result.group", "" );
      if( rg.length() > 0 )
      {
         rg += "_";
      }
      
      // Read resultfile depending on result number 
      loadGlobalValues( "/" + rg + "result" + resultNr + "_" + App.getGlobalValue( "sys.lang" ) + ".prop" );
   }
   
   /**
    * Maps view names from the configuration to this application's own views. Any other name goes
    * to the base implementation.
    */
   public IView onCreateView( String name )
   {
      IView iret;
      
      // IView Implementation replacement
      if( name.compareTo( "app.calc" ) == 0 )
      {
         iret = new Calculating();
      }
      else if( name.compareTo( "app.result-title" ) == 0 )
      {
         iret = new ResultTitle();
      }
      else if( name.compareTo( "pharo.ex.textinput" ) == 0 )
      {
         iret = new TextInputView();
      }
      else if( name.compareTo( "pharo.ex.ad" ) == 0 )
      {
         iret = new LunastreamsAd();
      }
      else
      {
         // Use standard mechanism
         iret = super.onCreateView( name );
      }
      return iret;
   }
   
   /**
    * Each setView call replaces the previous one. On a first launch with select-lang set to
    * "true", the language view therefore takes precedence over the splash or online view.
    */
   public void onStart()
   {
      super.onStart();
      
      // Load channel settings
      loadGlobalValues( "/channel.prop" );
      
      initDesignGlobals();
      initResultToday();
      
      // Select start view depending on splash setting
      if( App.getGlobalValue( "splash", "-" ).compareTo( "true" ) == 0 )
      {
         setView( App.getGlobalValueInt( "view.splash" ) );
         // view.start records where the flow begins, which is the splash or the main view.
         setGlobalValue( "view.start", App.getGlobalValue( "view.splash" ) );
      }
      else
      {
         setView( App.getGlobalValueInt( "view.online" ) );
         setGlobalValue( "view.start", App.getGlobalValue( "view.main" ) );
      }
      
      // Show language selection on first launch if enabled
      if( isFirstLaunch() && App.getGlobalValue( "select-lang", "-" ).compareTo( "true" ) == 0 )
      {
         setView( App.getGlobalValueInt( "view.lang" ) );
      }
      
      setGlobalValue( "adson", "true" );
      setGlobalValue( "view.after-splash", getGlobalValue( "view.main" ) );
      
      LunastreamsAd.prefetch();
   }
   
   /**
    * szw-N and szh-N hold N percent of the width and height, truncated. A width of 176 gives
    * szw-30 = 52 and szw-50 = 88.
    */
   private void initDesignGlobals()
   {
      int w = DISPLAYWIDTH;
      int h = VIEWHEIGHT;

      int i;
      
      // Calculate sizes
      for( i = 10; i <= 100; i += 10 )
      {
         App.setGlobalValue( "szw-" + i, "" + ((w*i)/100), false );
      }

      for( i = 10; i <= 100; i += 10 )
      {
         App.setGlobalValue( "szh-" + i, "" + ((h*i)/100), false );
      }
      
      // Read header image for size measuring
      Image imgMen = App.loadImage( "/top_header.png", true );

      // Global area sizes
      App.setGlobalValue( "sz-header-w", "" + imgMen.getWidth(), false );
      App.setGlobalValue( "sz-header-h", "" + imgMen.getHeight(), false );

      App.setGlobalValue( "sz-body-x", "4", false );
      // sz-body-x must be stored first because it is read back here. A 176 wide display gives 176
      // - 2*4 = 168.
      App.setGlobalValue( "sz-body-w", "" + (DISPLAYWIDTH - (getGlobalValueInt( "sz-body-x" ) * 2) ), false );

      App.setGlobalValue( "sz-body-y", "" + (imgMen.getHeight()+1), false );
      // One pixel of gap below the header and one at the bottom. A 200 high view with a 30 high
      // header gives y 31 and h 168.
      App.setGlobalValue( "sz-body-h", "" + (VIEWHEIGHT - getGlobalValueInt( "sz-body-y" ) - 1), false );

      // Menus
      App.setGlobalValue( "sz-menu-y", "" + (imgMen.getHeight() + App.getScrollIconSize()), false );

      // From here imgMen is the menu background, so the menu and ad sizes use its dimensions.
      imgMen = App.loadImage( "/menu_bg.png", true );

      App.setGlobalValue( "sz-menu-x", "" + ((DISPLAYWIDTH / 2) - (imgMen.getWidth() / 2) ), false );
      App.setGlobalValue( "sz-menu-w", "" + imgMen.getWidth(), false );
      App.setGlobalValue( "sz-menu-h", "" + (imgMen.getHeight()+1), false );
  
      App.setGlobalValue( "sz-menubottom", "" + ( getGlobalValueInt( "sz-menu-h" ) - 2), false );
  
      App.setGlobalValue( "sz-menufull-h", "" + 
      ( 
         ((VIEWHEIGHT - App.getGlobalValueInt( "sz-menu-y" )) - App.getScrollIconSize())
      ),
      
      false );

      // Advertise
      App.setGlobalValue( "sz-ad-y", "" + (VIEWHEIGHT - imgMen.getHeight()), false );
      App.setGlobalValue( "sz-ad-h", "" + imgMen.getHeight(), false );
      
      // Lower menu for language selection
      imgMen = App.getImage( "/top_header.png" );
      // The lower menu starts halfway down the area below the header. With VIEWHEIGHT 200 and a 30
      // high header this gives 85 + 30 = 115, plus the scroll icon size.
      App.setGlobalValue( "sz-lowmenu-y", "" + ( ((VIEWHEIGHT - imgMen.getHeight()) / 2) + imgMen.getHeight() + App.getScrollIconSize() ), false );
      App.setGlobalValue( "sz-lowmenufull-h", 
         "" + ( (VIEWHEIGHT - getGlobalValueInt( "sz-lowmenu-y" )) - App.getScrollIconSize() ), false);

      // Top body area between header and lower menu (for lang sel)
      App.setGlobalValue( "sz-topbody-y", "" + ( imgMen.getHeight()+1), false );
      App.setGlobalValue( "sz-topbody-h", "" + ( (((VIEWHEIGHT - imgMen.getHeight()) / 2) - 2)), false );
      App.setGlobalValue( "sz-topbody-div", "" + ( (((VIEWHEIGHT - imgMen.getHeight()) / 2) + imgMen.getHeight())), false );

      // Result image size
      int sizeImg = 64;
      
      // Check for displays that are too small for 
      // a 64 x 64 image
      if( DISPLAYHEIGHT <= 142 )
      {
         // Use 48 x 48 images
         sizeImg = 48;
      }
      
      // Read result template image if any
      Image resultTemplate = App.loadImage( "/result_template.png" );
      // A result template image overrides the size chosen from the display height, and its width
      // is used for both sides. Without it the size is 64, or 48 when DISPLAYHEIGHT is at most
      // 142.
      if( resultTemplate != null )
      {
         // Image available - use width as indicator for image size
         sizeImg = resultTemplate.getWidth();
      }

      // Text title
      App.setGlobalValue( "info.title.x", "" + (sizeImg) );
      // imgMen is the header image again here, so the info blocks start directly below the header.
      App.setGlobalValue( "info.title.y", "" + (imgMen.getHeight()) );
      App.setGlobalValue( "info.title.w", "" + (DISPLAYWIDTH - sizeImg) );
      App.setGlobalValue( "info.title.h", "" + (sizeImg) );

      // Large text below image/header
      App.setGlobalValue( "info.text.x", "0" );
      App.setGlobalValue( "info.text.y", "" + (imgMen.getHeight()+sizeImg) );
      App.setGlobalValue( "info.text.w", "" + DISPLAYWIDTH );
      App.setGlobalValue( "info.text.h", "" + (VIEWHEIGHT-getGlobalValueInt( "info.text.y" )) );

      // Image (same height as title)
      App.setGlobalValue( "info.img.x", "0" );
      App.setGlobalValue( "info.img.y", "" + (imgMen.getHeight()) );
      App.setGlobalValue( "info.img.w", "" + sizeImg );
      App.setGlobalValue( "info.img.h", "" + sizeImg );
      
      // Header
      App.setGlobalValue( "info.header.x", "0" );
      App.setGlobalValue( "info.header.y", "0" );
      App.setGlobalValue( "info.header.w", "" + DISPLAYWIDTH );
      App.setGlobalValue( "info.header.h", "" + (imgMen.getHeight()) );

   }
   
   /** Called from the system to intercept a game value set or 
    * existing global value modification */
   protected void onSetGlobalValue( String name, String value )
   {
      // Check for calculation setting style
      if( name.compareTo( "result.score-plus" ) == 0 )
      {
         // Modify score accumulate by parameter
         int plus = 0;
         // A non-numeric value counts as 0, so the score stays unchanged instead of failing.
         try
         {
            plus = Integer.parseInt( value );
         }
         catch( Exception e ){}
         
         // Set total score value for this dimension
         setGlobalValue( "result.score", "" + (getGlobalValueInt( "result.score", 0 ) + plus ) );
      }
      else if( name.compareTo( "result.score-min" ) == 0 )
      {
         // Modify score accumulate by parameter
         int min = 0;
         // Subtracts from the same accumulated score. A non-numeric value again counts as 0.
         try
         {
            min = Integer.parseInt( value );
         }
         catch( Exception e ){}
         
         // Set total score value for this dimension
         setGlobalValue( "result.score", "" + (getGlobalValueInt( "result.score", 0 ) - min ) );
      }

      // Check for sound setting
      if( name.compareTo( "sys.sound" ) == 0 ) {
         
         // Check parameter
         if( value.compareTo( "on" ) == 0 )
         {
            // Sound on
            setGlobalValue( "sound.item-select", "1", false );
         }
         else
         {
            // Sound off
            setGlobalValue( "sound.item-select", "2", false );
         }
      }



      // Pass through original implementation
      super.onSetGlobalValue( name, value );
      
      // Check for system variable patches
      if( name.compareTo( "sys.lang" ) == 0 )
      {
         // Store language
         setGlobalValue( "sys.lang", value, false );
         
         // Write the system settings
         saveSystemSettings();
      }
   }
   
   /**
    * Only the day of the month is compared. A first launch on the 5th, followed by the next one on
    * the 5th of a later month, keeps the same daily result.
    */
   int getToday()
   {
      Calendar cal = Calendar.getInstance();
      return cal.get( Calendar.DAY_OF_MONTH );
   }
   
   /**
    * Moves today's result one step forward when the stored day differs, wrapping from items back
    * to 1. The stored day starts at 0, which never equals a real day, so the first launch always
    * moves from 0 to 1.
    */
   private void initResultToday()
   {
      // Load settings
      loadSettings();

      // Read description
      int contentItems = App.getGlobalValueInt( "result.items", 1 );
      
      // Read stored content index
      int index = App.getGlobalValueInt( "result.today" );
      
      // Read stored day
      int contentDay = App.getGlobalValueInt( "_save.day" );

      // Read todays day of month
      int today = getToday();
      
      // Check day change
      if( contentDay != today )
      {
         // Yes - make the next index as today's result
         index++;
         
         // Check overflow
         if( index > contentItems )
         {
            index = 1;
         }
         
         // Store result as today
         App.setGlobalValue( "result.today", "" + index );
         
         // Store new date
         App.setGlobalValue( "_save.day", "" + today );

         // Write the default settings to file
         saveSettings();
      }
   }
   
   private void loadSettings()
   {
      // Read data from file storage
      byte[] data = App.loadData( "today_" + App.APPID );
      // With no record yet, both values start at 0, which makes initResultToday pick result 1.
      if( data == null )
      {
         // Not available - use defaults
         App.setGlobalValue( "result.today", "0", false );
         App.setGlobalValue( "_save.day", "0", false );
      }
      else
      {
         ByteArrayInputStream bin = new ByteArrayInputStream( data );

         DataInputStream din = new DataInputStream( bin );

         // Read parameter from data stream
         try
         {
            // The record layout is two ints, result.today and then _save.day, in the order
            // saveSettings writes them. If a record is too short, the values read before the
            // failure are kept.
            int val = din.readInt();
            App.setGlobalValue( "result.today", "" + val, false );
            val = din.readInt();
            App.setGlobalValue( "_save.day", "" + val, false );
         }
         catch( Exception e )
         {
         }
      }
   }
   
   /**
    * Stores the daily result. Any storage error is ignored and the values then live only until
    * exit.
    */
   public static void saveSettings()
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      DataOutputStream dout = new DataOutputStream( bout );

      try
      {
         // Write today's result and stored day
         dout.writeInt( getGlobalValueInt( "result.today", 1 ) );
         dout.writeInt( getGlobalValueInt( "_save.day", 0 ) );
         App.saveData( "today_" + App.APPID, bout.toByteArray() );
      }
      catch( Exception e )
      {
      }
   }
   
   protected void onKeyEvent( boolean pressed, int key )
   {
      // On the daily result view, key 17 followed by key 18 moves today's result forward and saves
      // it. lastkey is updated on both press and release, so the two keys must come one straight
      // after the other.
      if( App.getCurrentView() == getGlobalValueInt( "view.result-today" ) )
      {
         if( lastkey == 17 )
         {
            if( key == 18 )
            {
               // Show the next content item
               int index = App.getGlobalValueInt( "result.today" );

               // Read description
               int contentItems = App.getGlobalValueInt( "result.items", 100 );

               // Make the next index as today's result
               index++;

               // Check overflow
               if( index > contentItems )
               {
                  index = 1;
               }

               // Store result as today
               App.setGlobalValue( "result.today", "" + index );

               // Write the default settings to file
               saveSettings();
            }
         }
      }
      
      // Remember key for key sequence detection
      lastkey = key;
      
      // Continue to next implementation
      super.onKeyEvent( pressed, key );
   }
   
}
