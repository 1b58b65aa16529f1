/*
 * Runs the FileChanger MIDlet headlessly in MicroEmulator against a phone file system kept in a
 * temp folder, then checks the screens it shows, the files it leaves on disk and its "Options"
 * record store. Each test gets a fresh file tree from phone(), launches a run with start() and
 * drives it with helpers. await() polls the current screen, pick() selects a list entry, fire()
 * triggers a menu command and answer() fills a form. A test may call start() more than once, and
 * later runs see the record store written by earlier ones.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * FileChanger as MicroEmulator runs it, on a phone file system in a temp folder: user.home points
 * there, so its roots are the folders under .microemulator/filesystem/.
 */
public class FileChangerTest {

  /**
   * Set in the static initializer so user.home already points at the temp folder before any test
   * calls start().
   */
  static final File home;
  static {
    try {
      home = Files.createTempDirectory("phone").toFile();
    } catch (IOException e) {
      // A static initializer cannot throw a checked IOException, so it is wrapped in an Error.
      throw new Error(e);
    }
    System.setProperty("user.home", home.getPath());
  }
  static final File fs = new File(home, ".microemulator/filesystem");
  /**
   * The folder the MIDlet lists first, shown as the root "a/mobile/system/".
   */
  static final File system = new File(fs, "a/mobile/system");

  FileChanger midlet;

  @Before
  public void phone() throws IOException {
    // Removes what the previous test left, including files on other drives such as c/, so mkdirs()
    // below returns true only on a clean tree.
    deleteAll(new File(home, ".microemulator"));
    assertTrue(new File(system, "sub").mkdirs());
    // Each file's content is its own name, so later reads show which template was copied where;
    // notes.txt is expected not to be listed.
    for (String name : new String[] {"mma_ucp_1", "gain_1", "param_1", "spcolor_1", "funlight_1", "notes.txt"})
      write(new File(system, name), name);
  }

  /** Starts FileChanger as a new run of the emulator; the record store lasts between runs. */
  void start() {
    // Uses the emulator's file-system implementation, the system class loader and file-based
    // record stores.
    Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
        "--rms", "file", "--quiet", "FileChanger"});
    midlet = (FileChanger) MIDletBridge.getCurrentMIDlet();
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Waits for the screen that the emulator shows to match. */
  Displayable await(Predicate<Displayable> p) throws InterruptedException {
    // Screens change asynchronously, so this polls up to 100 times at 50 ms, about five seconds in
    // all.
    for (int i = 0; i < 100; i++) {
      Displayable d = display().getCurrent();
      if (d != null && p.test(d))
        return d;
      Thread.sleep(50);
    }
    fail("not shown; the screen is " + display().getCurrent().getTitle());
    // fail() throws, so this return is never reached.
    return null;
  }

  Displayable screen(String title) throws InterruptedException {
    return await(d -> title.equals(d.getTitle()));
  }

  java.util.List<String> entries(List list) {
    java.util.List<String> names = new ArrayList<String>();
    for (int i = 0; i < list.size(); i++)
      names.add(list.getString(i));
    return names;
  }

  /** Selects an entry of the current list. */
  void pick(String name) throws InterruptedException {
    // Waits for a list that already holds the entry, then selects it by its index in that same
    // list.
    List list = (List) await(d -> d instanceof List && entries((List) d).contains(name));
    list.setSelectedIndex(entries(list).indexOf(name), true);
  }

  /** Picks a command from the current screen's menu, as the emulator does. */
  void fire(String label) throws InterruptedException {
    // Any shown screen will do; the commands are read from the emulator's UI for it and dispatched
    // through commandAction with that screen.
    Displayable d = await(x -> true);
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        display().commandAction(c, d);
        return;
      }
    }
    fail("no command " + label + " on " + d.getTitle());
  }

  /** Types into the text field of the form that asks, then picks OK. */
  void answer(String title, String text) throws InterruptedException {
    ((TextField) ((Form) screen(title)).get(0)).setString(text);
    fire("OK");
  }

  String storedPath() throws Exception {
    // Opens without creating; record 1 holds a "1" followed by the root path, as in "1a/mobile/".
    RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("Options", false);
    return new String(rs.getRecord(1));
  }

  static File file(String path) {
    return new File(fs, path);
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static void deleteAll(File f) {
    // listFiles() gives null for a plain file or a missing path, which ends the recursion;
    // children go first because a non-empty folder cannot be deleted.
    File[] children = f.listFiles();
    if (children != null)
      for (File c : children)
        deleteAll(c);
    f.delete();
  }

  @Test
  public void startListsTheTemplatesWithIcons() throws Exception {
    start();
    List list = (List) screen("a/mobile/system/");
    assertEquals(new HashSet<String>(Arrays.asList("sub/", "mma_ucp_1", "gain_1", "param_1", "spcolor_1", "funlight_1")),
        new HashSet<String>(entries(list)));
    // Six entries: sub/ and the five templates, with neither notes.txt nor ".." listed.
    assertEquals(6, list.size());
    for (int i = 0; i < list.size(); i++)
      assertNotNull(list.getString(i), list.getImage(i));
  }

  @Test
  public void startWithoutTheTemplatesFolderShowsTheError() throws Exception {
    deleteAll(system);
    start();
    Form error = (Form) screen("Error");
    assertEquals("Folder a/mobile/system/ does not exists", ((StringItem) error.get(0)).getText());
  }

  @Test
  public void fileCommandsOnARootWithNoTemplatesDoNothing() throws Exception {
    deleteAll(system);
    write(new File(system, "notes.txt"), "notes");
    start();
    // With only notes.txt in the folder the list is empty, and each file command must leave it
    // unchanged.
    assertEquals(0, ((List) screen("a/mobile/system/")).size());
    for (String command : new String[] {"Properties", "Apply", "Delete", "Save as mma_dcp"})
      fire(command);
    Thread.sleep(300);
    assertEquals("a/mobile/system/", display().getCurrent().getTitle());
    // The folder still holds only notes.txt, because sub/ went with the deleted tree.
    assertEquals(1, system.list().length);
  }

  @Test
  public void browseIntoAFolderAndBack() throws Exception {
    start();
    pick("sub/");
    fire("Properties");
    // Properties on a folder opens it, and a subfolder lists ".." first.
    assertEquals("..", ((List) screen("a/mobile/system/sub/")).getString(0));
    pick("..");
    fire("Properties");
    assertFalse(entries((List) screen("a/mobile/system/")).contains(".."));
  }

  @Test
  public void propertiesShowSizeTimeAndFlagsThenBack() throws Exception {
    // GregorianCalendar months start at 0, so 2 is March and the expected date reads "5.3.2024";
    // the time parts are not zero-padded.
    file("a/mobile/system/gain_1").setLastModified(new java.util.GregorianCalendar(2024, 2, 5, 7, 8, 9).getTimeInMillis());
    start();
    pick("gain_1");
    fire("Properties");
    Form props = (Form) screen("gain_1");
    // "gain_1" is six characters long, so the file holds six bytes.
    assertEquals("6 bytes", ((StringItem) props.get(0)).getText());
    assertEquals("7:8:9, 5.3.2024", ((StringItem) props.get(1)).getText());
    boolean[] flags = new boolean[3];
    ((ChoiceGroup) props.get(2)).getSelectedFlags(flags);
    assertArrayEquals(new boolean[] {true, true, false}, flags);
    fire("Back");
    screen("a/mobile/system/");
  }

  @Test
  public void saveAttrWithoutWriteMakesTheFileReadOnly() throws Exception {
    start();
    pick("gain_1");
    fire("Properties");
    ((ChoiceGroup) ((Form) screen("gain_1")).get(2)).setSelectedIndex(1, false);
    fire("Save Attr");
    screen("a/mobile/system/");
    assertFalse(Files.getPosixFilePermissions(file("a/mobile/system/gain_1").toPath())
        .contains(PosixFilePermission.OWNER_WRITE));
  }

  void apply(String name) throws InterruptedException {
    pick(name);
    fire("Apply");
  }

  void ready() throws InterruptedException {
    assertEquals("SUCCESS", ((Alert) screen("Ready")).getString());
    fire("OK");
    screen("a/mobile/system/");
  }

  @Test
  public void applyCopiesEachMaskToItsTargetAndKeepsTheOldOne() throws Exception {
    start();
    String[][] targets = {{"mma_ucp_1", "a/mobile/system/mma_ucp"}, {"gain_1", "a/gain_table.bin"},
        {"param_1", "a/param_table.bin"}, {"spcolor_1", "a/mobile/system/spcolor.sch"}};
    for (String[] t : targets) {
      apply(t[0]);
      ready();
      assertEquals(t[0], read(file(t[1])));
    }
    write(file("a/mobile/system/mma_ucp_2"), "second");
    // A second run lists mma_ucp_2; applying it renames the previous target to mma_ucp.old.
    start();
    apply("mma_ucp_2");
    ready();
    assertEquals("second", read(file("a/mobile/system/mma_ucp")));
    assertEquals("mma_ucp_1", read(file("a/mobile/system/mma_ucp.old")));
  }

  @Test
  public void applyFunlightGoesToTheDriveThatHasIt() throws Exception {
    start();
    apply("funlight_1");
    // With funlight.pat on no drive, no "Ready" alert appears and no file is created.
    Thread.sleep(300);
    assertNotEquals("Ready", display().getCurrent().getTitle());
    assertFalse(file("a/mobile/audio/funlight.pat").exists() || file("c/mobile/audio/funlight.pat").exists());
    write(file("c/mobile/audio/funlight.pat"), "c");
    apply("funlight_1");
    ready();
    assertEquals("funlight_1", read(file("c/mobile/audio/funlight.pat")));
    // Once drive a has the file too, a is written, and c keeps the copy from the previous apply.
    write(file("a/mobile/audio/funlight.pat"), "a");
    apply("funlight_1");
    ready();
    assertEquals("funlight_1", read(file("a/mobile/audio/funlight.pat")));
    assertEquals("funlight_1", read(file("c/mobile/audio/funlight.pat")));
  }

  @Test
  public void applyWithTheTargetFolderMissingFails() throws Exception {
    // Gives drive c a template, so it can still be applied after the a/mobile/system tree is
    // removed, which makes the copy fail.
    write(file("c/mma_ucp_1"), "c");
    start();
    fire("Options");
    answer("Options", "c/");
    deleteAll(system);
    apply("mma_ucp_1");
    assertTrue(((Alert) screen("Error!")).getString().startsWith("Change FAILED"));
  }

  @Test
  public void deleteRemovesTheFileFromDiskAndList() throws Exception {
    start();
    pick("param_1");
    fire("Delete");
    // Also requires gain_1, so that an empty or half-built list does not match.
    await(d -> d instanceof List && !entries((List) d).contains("param_1") && entries((List) d).contains("gain_1"));
    assertFalse(file("a/mobile/system/param_1").exists());
  }

  @Test
  public void deleteMmaUcpRemovesTheSystemFile() throws Exception {
    write(file("a/mobile/system/mma_ucp"), "ucp");
    start();
    fire("Delete mma_ucp");
    // No screen marks the end of the delete, so this polls the file itself.
    await(d -> !file("a/mobile/system/mma_ucp").exists());
    assertFalse(file("a/mobile/system/mma_ucp").exists());
  }

  @Test
  public void saveAsMmaDcpCopiesOnlyMmaUcpTemplates() throws Exception {
    start();
    pick("gain_1");
    fire("Save as mma_dcp");
    Thread.sleep(300);
    assertFalse(file("a/mobile/system/mma_dcp").exists());
    pick("mma_ucp_1");
    fire("Save as mma_dcp");
    ready();
    assertEquals("mma_ucp_1", read(file("a/mobile/system/mma_dcp")));
  }

  @Test
  public void saveMmaUcpAsANewNameButNeverOverAnOldOne() throws Exception {
    write(file("a/mobile/system/mma_ucp"), "ucp");
    start();
    fire("Save mma_ucp as...");
    answer("New name", "mma_ucp_mine");
    await(d -> d instanceof List && entries((List) d).contains("mma_ucp_mine"));
    assertEquals("ucp", read(file("a/mobile/system/mma_ucp_mine")));
    fire("Save mma_ucp as...");
    // gain_1 already exists, so the save is refused and the file keeps its own content.
    answer("New name", "gain_1");
    screen("a/mobile/system/");
    assertEquals("gain_1", read(file("a/mobile/system/gain_1")));
  }

  @Test
  public void optionsChangeTheStoredRootOnlyToAFolderThatExists() throws Exception {
    start();
    fire("Options");
    assertEquals("a/mobile/system/", ((TextField) ((Form) screen("Options")).get(0)).getString());
    // The entry has no trailing slash, yet the stored path and the title gain one; the new root
    // lists no "..".
    answer("Options", "a/mobile");
    assertFalse(entries((List) screen("a/mobile/")).contains(".."));
    assertEquals("1a/mobile/", storedPath());
    start();
    screen("a/mobile/");
    fire("Options");
    // A folder that does not exist is ignored, so the shown root and the stored value stay as they
    // were.
    answer("Options", "a/none/");
    screen("a/mobile/");
    assertEquals("1a/mobile/", storedPath());
  }

  @Test
  public void exitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
    start();
    screen("a/mobile/system/");
    // Reads the private record store field before exit, so its closed state can be checked
    // afterwards.
    java.lang.reflect.Field field = FileChanger.class.getDeclaredField("rs");
    field.setAccessible(true);
    RecordStore rs = (RecordStore) field.get(midlet);
    fire("Exit");
    // A null context means the emulator has ended the MIDlet.
    assertNull(MIDletBridge.getMIDletContext(midlet));
    try {
      rs.getNumRecords();
      fail("the record store is still open");
    } catch (RecordStoreNotOpenException e) {
    }
  }
}
