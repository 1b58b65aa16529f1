/*
 * Lets the user browse a phone file system, starting from a templates folder, and copy template
 * files over fixed device files (mma_ucp, gain and param tables, spcolor, funlight). The
 * constructor loads the templates path from a record store, and startApp shows the folder list.
 * Every menu command comes through commandAction, which reads the selected name from the browser
 * list and calls showProperties, ApplyFile, executeDelete or the options and rename forms. The
 * fields currDirName, rootDirName, currFileName and errMessage are shared between these calls;
 * errMessage collects the last failure and showCurrDir shows it as a ticker.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Handles commands from every screen it builds; the Displayable-based commandAction does all the
 * work, and item commands do nothing.
 */
public class FileChanger extends MIDlet
                               implements CommandListener, ItemCommandListener {

  private RecordStore rs = null;
  /**
   * ID of the record that holds the templates path, written back when the Options form is
   * confirmed.
   */
  private int TemplatePathRecord;

  // file properties screen
  private Form props = null;

  // displayed on main menu screen
  private List browser = null;

  //ChoiceGroup pre nastavovanie atributov suboru
  private ChoiceGroup attrs = null;

  //aktualne navstivenz adresar
  private String currDirName = null;
  /**
   * Name of the entry last opened with Properties; the Save Attr command builds its path from this
   * and currDirName.
   */
  private String currFileName;

  // static commands
  private Command exit    = new Command("Exit",       Command.EXIT, 3);
  private Command view    = new Command("Properties", Command.ITEM, 1);
  private Command apply   = new Command("Apply",      Command.ITEM, 3);
  private Command delete  = new Command("Delete",     Command.ITEM, 3);
  private Command deleteMMA  = new Command("Delete mma_ucp",     Command.ITEM, 3);
  private Command saveAsDCP  = new Command("Save as mma_dcp",   Command.ITEM, 3);
  private Command saveUCPAs  = new Command("Save mma_ucp as...",   Command.ITEM, 3);
  private Command options = new Command("Options",    Command.ITEM, 3);

  private Command back    = new Command("Back",       Command.BACK, 2);
  private Command saveAttr= new Command("Save Attr",  Command.OK, 3);
  //pouzite pre OK policok v ramci textboxu (options,new filename)
  private Command optionsOK  = new Command("OK",   Command.ITEM, 1);
  /**
   * Kept separate from optionsOK, although the label is the same, so commandAction can tell the
   * rename form from the Options form by object identity.
   */
  private Command newNameOK  = new Command("OK",   Command.ITEM, 1);

  // stringArray file attributes
  private static final String[] attrList = {"Read", "Write",  "Hidden"};
  /**
   * Name prefixes that decide which entries the browser lists and which icon they get; in Apply
   * they may appear anywhere in the name.
   */
  private String mmaMask = "mma_ucp";
  private String gainMask = "gain_";
  private String paramMask = "param_";
  private String colorMask = "spcolor";
  private String funMask = "funlight";
  /**
   * Suffix for the backup copy that ApplyFile keeps of the file it overwrites.
   */
  private String oldFile = ".old";
  private String rootDirName = "/";

  private static final String UP_DIRECTORY = "..";
  private Image icnDir;
  private Image icnMenu;
  private Image icnGain;
  private Image icnParam;
  private Image icnColor;
  private Image icnFun;

  /**
   * Empty means no error to show; any other value is shown as a ticker the next time showCurrDir
   * builds the list, until a command clears it.
   */
  private String errMessage = "";

  Display display;

  // mobile application
  public FileChanger() {
	  // currDirName is still null here from its field initializer, so the browse start always
	  // begins at this default before the stored path is applied.
	  if (currDirName == null) {
	      currDirName = "a/mobile/system/";
	  }

	  if (!currDirName.endsWith("/"))
	      currDirName = currDirName + "/";

	  // rootDirName is the top of browsing; ".." is not offered there.
	  rootDirName = currDirName;

	  // the templates path is stored in the record store, prefixed with "1"
	  try {
		 // Opens or creates the store. On first run it saves the default path with a leading "1"
		 // (for example "1a/mobile/system/"); later runs strip that first character back off.
		 rs = RecordStore.openRecordStore("Options", true);
		 if(rs.getNumRecords() == 0) {
			 String templatePath = "1" + currDirName;
			 TemplatePathRecord = rs.addRecord(templatePath.getBytes(), 0,
			                    templatePath.length());
		 }
		 else {
			 // Takes the ID just below the next free one, that is, the most recently added record.
			 TemplatePathRecord = rs.getNextRecordID()-1;
			 String tmp = new String(rs.getRecord(TemplatePathRecord));
			 if(tmp.startsWith("1")) {
				 currDirName = tmp.substring(1,tmp.length());
				 rootDirName = currDirName;
			 }
		 }
	  }
	  catch (Exception e) {
		  // The failure only goes into errMessage, so browsing goes on from the default folder and
		  // the message shows later as a ticker.
		  errMessage = e.toString();
	  }

	  try {
		  // A missing icon leaves its field null, and List.append then adds that entry without an
		  // image.
		  icnDir = Image.createImage("/icons/Dir.png");
	  } catch(java.io.IOException ex) {
		  icnDir = null;
	  }
	  try {
		  icnMenu = Image.createImage("/icons/Menu.png");
	  } catch(java.io.IOException ex) {
		  icnMenu = null;
	  }
	  try {
		  icnGain = Image.createImage("/icons/Gain.png");
	  } catch(java.io.IOException ex) {
		  icnGain = null;
	  }
	  try {
		  icnParam = Image.createImage("/icons/Param.png");
	  } catch(java.io.IOException ex) {
		  icnParam = null;
	  }
	  try {
		  icnColor = Image.createImage("/icons/Color.png");
	  } catch(java.io.IOException ex) {
		  icnColor = null;
	  }
	  try {
		  icnFun = Image.createImage("/icons/Fun.png");
	  } catch(java.io.IOException ex) {
		  icnFun = null;
	  }


  }

  public void startApp() {
	// The Display must be set before showCurrDir, because showCurrDir and every later screen
	// change use this field.
	display = Display.getDisplay(this);
    showCurrDir();
  }
    
  public void pauseApp() { }

  public void destroyApp(boolean unconditional) {
	  try {
		  // Errors on close are ignored so that notifyDestroyed is still reached.
		  rs.closeRecordStore();
	  }
	  catch (Exception e) { }
	  
	  notifyDestroyed();
  }


  public void commandAction(Command c, Item i) {
  }
    
  
  public void commandAction(Command c, Displayable s) {
    // A file opens its properties, while a directory or ".." changes currDirName and reloads the
    // list.
    if (c == view && browser.getSelectedIndex() != -1) {
        currFileName = browser.getString(browser.getSelectedIndex());
        if (!currFileName.endsWith("/") && !currFileName.equals(UP_DIRECTORY)) {
            showProperties(currFileName);
        } else {
            if (currFileName.equals(UP_DIRECTORY)) {
            	// Searches from length-2 to skip the trailing slash. For "a/mobile/system/" the
            	// match is at index 8, giving "a/mobile/". For "a/" there is no match, so the
            	// folder resets to rootDirName.
            	int pos = currDirName.lastIndexOf('/', currDirName.length()-2);
            	if(pos != -1)
            		currDirName = currDirName.substring(0,pos+1);
      	        else
      	        	currDirName = rootDirName;                
            }
            else
            	currDirName = currDirName + currFileName;
            showCurrDir();
        }
    }
    
    // Picks the device target from the selected name's prefix. The checks are not exclusive, so a
    // later match overrides an earlier one, and a name with no match leaves target empty and
    // nothing is copied.
    if (c == apply && browser.getSelectedIndex() != -1) {
    	String selectedItem = browser.getString(browser.getSelectedIndex());
    	if (!selectedItem.endsWith("/") && !selectedItem.equals(UP_DIRECTORY)) {
    		String targetDir = "";
    		String target = "";
    		if (selectedItem.indexOf(mmaMask) != -1 ) {
    			targetDir = "a/mobile/system/";
    			target = "mma_ucp";
    		}
    		if (selectedItem.indexOf(gainMask) != -1 ) {
    			targetDir = "a/";
    			target = "gain_table.bin";
    		}
    		if (selectedItem.indexOf(paramMask) != -1 ) {
    			targetDir = "a/";
    			target = "param_table.bin";
    		}
    		if (selectedItem.indexOf(colorMask) != -1 ) {
    			targetDir = "a/mobile/system/";
    			target = "spcolor.sch";
    		}
    		if (selectedItem.indexOf(funMask) != -1 ) {
    			targetDir = "a/mobile/audio/";
    			target = "funlight.pat";
    			try {
    				// funlight.pat is looked for on drive a, then on drive c. If neither exists,
    				// target is cleared and Apply does nothing.
    				FileConnection f = (FileConnection) Connector.open("file://localhost/"+targetDir+target);
    				// falls back to drive c when the file is not on drive a
    				if(!f.exists()) {
    					f.close();
    					targetDir = "c/mobile/audio/";
    					f = (FileConnection) Connector.open("file://localhost/"+targetDir+target);
        				if(!f.exists())
        					target = "";
    				}
    				f.close();
    			}
            	catch (Exception e) {
            		errMessage = e.toString();
            	}
    		}
    		if(!target.equals(""))
    			ApplyFile(currDirName + selectedItem, targetDir, target) ;
    	}
    }
    
    if (c == delete && browser.getSelectedIndex() != -1) {
        String selectedItem = browser.getString(browser.getSelectedIndex());
        if (!selectedItem.endsWith("/") && !selectedItem.equals(UP_DIRECTORY)) {
            // Deletion runs on a separate thread; the list refreshes from there when it ends.
            executeDelete(selectedItem,true);
        }
    }
    
    if (c == deleteMMA) {
    	// The path is absolute here, so relative is false and currDirName is not added.
    	executeDelete("a/mobile/system/mma_ucp",false);
    }

    if (c == saveAsDCP && browser.getSelectedIndex() != -1) {
    	String selectedItem = browser.getString(browser.getSelectedIndex());
    	if (!selectedItem.endsWith("/") && !selectedItem.equals(UP_DIRECTORY)) {
    		String targetDir = "";
    		String target = "";
    		// Only names containing mma_ucp give a target; other selections are ignored.
    		if (selectedItem.indexOf(mmaMask) != -1 ) {
    			targetDir = "a/mobile/system/";
    			target = "mma_dcp";
    		}
    		if(!target.equals(""))
    			ApplyFile(currDirName + selectedItem, targetDir, target) ;
    	}
    }

    if (c == saveUCPAs) {
        Form newNameOpt = new Form("New name");
        // The text field is item 0 of this form, and the newNameOK branch reads it by that index.
        TextField tfNewNameEdit = new TextField("Enter new name:", "mma_ucp" , 25, TextField.URL);
        tfNewNameEdit.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        newNameOpt.append(tfNewNameEdit);
        newNameOpt.addCommand(back);
        newNameOpt.addCommand(newNameOK);
        newNameOpt.setCommandListener(this);
        display.setCurrent(newNameOpt);
    }

    if (c == back) {
    	showCurrDir();
    }
    
    if (c == saveAttr) {
        FileConnection f = null;
        try {
        	errMessage = "";
           // Uses currFileName from the last Properties command. The three checkbox indexes follow
           // the order of attrList: Read, Write, Hidden.
           f = (FileConnection) Connector.open("file://localhost/"+ currDirName + currFileName);
           f.setReadable(attrs.isSelected(0));
           f.setWritable(attrs.isSelected(1));
           f.setHidden(attrs.isSelected(2));
           f.close();
        } catch (Exception e) {
        	errMessage = e.toString();
        	// f may still be null here if open failed; the inner catch swallows that as well.
        	try { f.close(); } catch (Exception ex) { }
        }
      showCurrDir();
    }
    if (c == options) {
        showOptions();
    }

    if (c == optionsOK) {
      // s is the Options form, whose only item is the path text field.
      String newroot = ((TextField)((Form) s).get(0)).getString();
      if(!newroot.endsWith("/")) {
      	newroot = newroot + "/";
      }
      boolean rootExists = false;
      errMessage = "";
      try {
	      // The new root is only accepted if it exists. Otherwise currDirName and the stored path
	      // stay unchanged, and the list is simply redrawn.
	      FileConnection f = (FileConnection) Connector.open("file://localhost/"+newroot);
	      rootExists = f.exists();
	      f.close();
      }
      catch (Exception e) {
      	errMessage = e.toString();
      }
      
      if (rootExists) {
   	    currDirName = newroot;	
   	    rootDirName = currDirName;
    	  
        String templatePath = "1" + currDirName;
 	    try {
 	    	// Keeps the same "1" prefix the constructor expects when it reads the record back.
 	    	rs.setRecord(TemplatePathRecord,templatePath.getBytes(), 0, templatePath
 	                .getBytes().length);
 		} catch (Exception e) {
 			errMessage = e.toString();
 		}
      }
      showCurrDir();
    }

    if (c == newNameOK) {
        String newname = ((TextField)((Form) s).get(0)).getString();
        String targetDir = "";
        String target = "";
        boolean isUnused = false;
        errMessage = "";
        try {
    	    // isUnused stays false if the check throws, so a copy is made only when the name is
    	    // known to be free in the current folder.
    	    FileConnection f = (FileConnection) Connector.open("file://localhost/" + currDirName + newname);
	    	isUnused = !f.exists();
	    	f.close();
        }
        catch (Exception e) {
      	  errMessage = e.toString();
        }
        if(isUnused) {
        	targetDir = currDirName;
        	target = newname;
        }
        if(!target.equals(""))
        	ApplyFile("a/mobile/system/mma_ucp", targetDir, target) ;
    	
        showCurrDir();
  	  }
    
    if (c == exit) {
      destroyApp(false);
    }
  }
  
  /**
   * Creates a menu for the filesystem browser
   */
  void showCurrDir() {
    try {
    	
      // A missing folder is turned into an IOException so it ends on the same error screen as a
      // failed open.
      FileConnection f = (FileConnection) Connector.open("file://localhost/"+currDirName);
      if(!f.exists()) {
          f.close();
          throw new IOException("Folder "+currDirName+" does not exists");
      }
          
      // A new List is built on every call, so the commands and listener must be added again each
      // time.
      browser = new List(currDirName, List.IMPLICIT);
      // ".." is left out at the root, so the user cannot browse above the templates folder.
      if(!rootDirName.equals(currDirName))
    	  browser.append(UP_DIRECTORY, icnDir);
      // The true flag includes hidden entries. Directory names end with '/', which commandAction
      // relies on to tell them apart.
      for (Enumeration e = f.list("*", true); e.hasMoreElements();) {
        String filename = (String) e.nextElement();
        if (filename.charAt(filename.length() - 1) == '/') {
          browser.append(filename, icnDir);
       	} else {
          // Only files whose names begin with one of the five prefixes are listed; other files are
          // left out.
          if (filename.indexOf(mmaMask) == 0) {
            browser.append(filename, icnMenu);
          } else
            if (filename.indexOf(gainMask) == 0) {
              browser.append(filename, icnGain);
            } else
              if (filename.indexOf(paramMask) == 0) {
                browser.append(filename, icnParam);
              } else
                if (filename.indexOf(colorMask) == 0) {
                  browser.append(filename, icnColor);
                } else
                  if (filename.indexOf(funMask) == 0) {
                    browser.append(filename, icnFun);
                  } 
        }
      }

      browser.addCommand(view);
      browser.addCommand(apply);
      browser.addCommand(delete);
      browser.addCommand(deleteMMA);
      browser.addCommand(saveAsDCP);
      browser.addCommand(saveUCPAs);
      browser.addCommand(options);
      browser.addCommand(exit);
      browser.setCommandListener(this);

      f.close();
      
      // Shows the last stored failure, which may come from an earlier command.
      if(!errMessage.equals("")) {
          Ticker ticker = new Ticker(errMessage);
          browser.setTicker(ticker);
      }
      
      display.setCurrent(browser);
    } catch (IOException e) {
      Form errorForm = new Form("Error");
      errorForm.append(new StringItem(null, e.getMessage()));
      errorForm.addCommand(exit);
      errorForm.setCommandListener(this);
      display.setCurrent(errorForm);
    }
  }

  /**
   * Creates the view for showing files' properties
   * 
   * @param fileName
   *            file's name (without path)
   */
  void showProperties(String fileName) {
	  // ".." has no properties; commandAction already filters it out, so this is a second guard.
	  if(fileName.equals(UP_DIRECTORY))
		  return;
	  try {
      FileConnection f = (FileConnection) Connector.open("file://localhost/"+currDirName+fileName);
      if(!f.exists()) {
          f.close();
          throw new IOException("File does not exists");
      }
      
      props = new Form(fileName);
      attrs = new ChoiceGroup("Attributes:", Choice.MULTIPLE, attrList, null);
      // Flag order must match attrList, since Save Attr reads the same indexes back.
      attrs.setSelectedFlags(new boolean[] {f.canRead(), f.canWrite(), f.isHidden()});

      if (f.isDirectory()) {
    	props.append(new StringItem("Size: ", Long.toString(f.directorySize(true)) + " bytes"));
      }
      else {
        props.append(new StringItem("Size: ", Long.toString(f.fileSize()) + " bytes"));
      }
      props.append(new StringItem("Modified:", formatDate(f.lastModified())));
      props.append(attrs);
      props.addCommand(back);
      
      // Attributes are only saved for plain files; a directory's form offers only Back.
      if(!f.isDirectory())
    	  props.addCommand(saveAttr);

      props.setCommandListener(this);

      f.close();
      
      display.setCurrent(props);
    } catch (Exception e) {
      // Any failure, including the missing-file IOException above, ends in a modal alert that
      // stays until dismissed.
      Alert a = new Alert("Error!", "Can not access file " + fileName + " in directory " + currDirName + "\nException: " + e.getMessage(), null, AlertType.ERROR );
      a.setTimeout(Alert.FOREVER);
      Display.getDisplay(this).setCurrent(a);
    }
  }
  
  
  // copies source to target + name, keeping the previous target as name + ".old"
  void ApplyFile(String source, String target, String name) {

    byte b[];
    int len;

    try{
    	
    	// source, target and name are joined straight onto the root URL, so target must end with
    	// '/' and neither path may start with one.
    	FileConnection f = (FileConnection) Connector.open("file://localhost/"+ source);
        if(!f.exists())
            throw new IOException("File does not exists");
            
        InputStream is = f.openInputStream();
        
        long size = f.fileSize();

        // The buffer is sized from fileSize, so the whole file is held in memory. If the stream
        // ends early, only len bytes are written.
        b = new byte[(int) size];
        // One read may return only part of the file, so reading goes on until b is full or the
        // stream ends.
        len = 0;
        int n;
        while (len < size && (n = is.read(b, len, (int) size - len)) > 0)
            len += n;
        
        is.close();
        f.close();
    	
	    // Clears the backup slot first, so the rename below does not collide with an older backup.
	    f = (FileConnection) Connector.open("file://localhost/"+ target + name + oldFile);
		if (f.exists()) {	      
		   f.delete();
		}
		// check that file was properly deleted
		if (f.exists()) {
		   throw new IOException("Delete FAILED!");
		}
		f.close();
    	
		// If the target exists it is renamed to name + ".old". For "gain_table.bin" in "a/", the
		// old table ends up as "a/gain_table.bin.old".
		f = (FileConnection) Connector.open("file://localhost/"+ target + name);
		if (f.exists())
		   f.rename(name + oldFile);
		f.close();
		
		// Reopened under the original name, which is now free, so create makes a new empty file.
		f = (FileConnection) Connector.open("file://localhost/"+ target + name);
	    f.create();
	    
	    if (!f.exists()) {
	      throw new IOException("Create FAILED!");
	    }
	    OutputStream os = f.openOutputStream();
	    
	    os.write(b,0,len);
	    os.close();
	    f.close();    	
    	
    	Alert a = new Alert("Ready", "SUCCESS", null, AlertType.INFO );
    	a.setTimeout(3000);
    	display.setCurrent(a);
    }
    catch(java.io.IOException e) {
    	Alert a = new Alert("Error!", "Change FAILED : " + e.getMessage(), null, AlertType.ERROR );
    	a.setTimeout(Alert.FOREVER);
    	Display.getDisplay(this).setCurrent(a);
    }
    
  }

private void executeDelete(final String file, final boolean relative) {
  // The delete and the following list rebuild run off the command callback thread.
  new Thread(
    new Runnable () {
       public void run() {
    	  delete(file,relative);
       }
    }
  ).start();
}
  
  
  void delete(String str, boolean rel) {
	  deleteFile(str, rel);
	  showCurrDir();
  }

  // deletes one file
  void deleteFile(String fileName, boolean rel) {
    try {
        FileConnection f;
        // Relative names are resolved against currDirName, and absolute ones are used as given.
        if(rel)
            f = (FileConnection) Connector.open("file:///"+currDirName+fileName);
        else
            f = (FileConnection) Connector.open("file:///"+fileName);

      f.delete();
      f.close();
    }
    catch (IOException e) {
    	// Failures are only recorded; showCurrDir, which delete calls next, shows them as a
    	// ticker.
    	errMessage = e.getMessage();
    }
  }

  // date formatting
  private String formatDate(long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    StringBuffer sbDate = new StringBuffer();

    // Fields are not zero-padded, so 9 hours 5 minutes 3 seconds appears as "9:5:3".
    sbDate.append(calendar.get(Calendar.HOUR_OF_DAY));
    sbDate.append(':');
    sbDate.append(calendar.get(Calendar.MINUTE));
    sbDate.append(':');
    sbDate.append(calendar.get(Calendar.SECOND));
    sbDate.append(',');
    sbDate.append(' ');
    sbDate.append(calendar.get(Calendar.DAY_OF_MONTH));
    sbDate.append('.');
    // Calendar months start at 0, so one is added; January shows as 1.
    sbDate.append(calendar.get(Calendar.MONTH) + 1);
    sbDate.append('.');
    sbDate.append(calendar.get(Calendar.YEAR));
    return sbDate.toString();
  }

  // form for editing the templates root path
  void showOptions() {
      Form optionsForm = new Form("Options");
      // Starts from the current root. Confirming with OK is handled in the optionsOK branch of
      // commandAction.
      TextField tfPathEdit = new TextField("Templates Path", rootDirName , 128, TextField.URL);
      tfPathEdit.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      optionsForm.append(tfPathEdit);
      
      optionsForm.addCommand(back);
      optionsForm.addCommand(optionsOK);

      optionsForm.setCommandListener(this);
      display.setCurrent(optionsForm);
  }
    
}
