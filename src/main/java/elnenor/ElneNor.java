package elnenor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ProgressHelper;
import unnamed.FileExplorerController;
import unnamed.ConnectionProfile;
import unnamed.SaveData;
import unnamed.TextDocument;
import unnamed.SplashCanvas;
import unnamed.ProgressBar;
import unnamed.TextException;
import unnamed.CommandMenu;
import unnamed.Platform;
import unnamed.MenuItem;
import unnamed.FileEntry;
import unnamed.PaneSwitcher;
import unnamed.FileListScreen;

/**
 * Serves as the CommandListener of every lazily built form and alert and as the ItemStateListener
 * of the connection form, so commandAction and itemStateChanged tell screens apart by comparing
 * the displayable or item against the cached fields.
 */
public class ElneNor extends MIDlet implements CommandListener, ItemStateListener {
   /**
    * Row order is the contract with getMainMenu, which hangs submenus under rows 0 to 5 and 7, and
    * with menuCommandAction, which acts on rows 6 and 8 directly; reordering labels moves those
    * actions.
    */
   private static final String[] MAIN_MENU_ITEMS = new String[] { "Ulanish", "O\'zgartirishlar", "Qo\'shimchalar",
                                                                  "Himoyalash", "Yig\'ish", "Yozish", "Fayl haqida..",
                                                                  "MobyExplorer   ", "Chiqish.." };
   /**
    * Row 1 receives the connection profile submenu from refreshProfileMenu; rows 0 and 2 are acted
    * on in menuCommandAction under toolsMenuId.
    */
   private static final String[] TOOLS_MENU_ITEMS = new String[] { "Bosh (C,E)", "O\'chirishlar",
                                                                   "Aloqani uzish.. " };
   private static final String[] FILE_MENU_ITEMS = new String[] { "Orqaga..", "O\'chirish..", "Nomlash..  ",
                                                                  "Yangi papka..", "Yangilash.." };
   /**
    * The two identical labels at rows 4 and 5 select and unselect every entry of the current pane.
    */
   private static final String[] COPY_MENU_ITEMS = new String[] { "Nusxalash", "Shu yerga", "Yuklash..          ",
                                                                  "Ildizli qayerga", "Ham.tanlash", "Ham.tanlash" };
   private static final String[] ENCODE_MENU_ITEMS = new String[] { "Kodni ochish..", "Kodlash.." };
   /**
    * Row 1 opens the new-file submenu, row 0 opens the selected entry and row 2 shows the write
    * options form.
    */
   private static final String[] OPEN_MENU_ITEMS = new String[] { "Ochish..", "Yangi", "Sozlamalar..  " };
   private static final String[] SETTINGS_MENU_ITEMS = new String[] { "Sozlamalar..", "Registratsiya..",
                                                                      "Ma\'lumot..", "Dastur haqida..  " };
   private static final String[] NEW_FILE_MENU_ITEMS = new String[] { "Fayl TXT..", "Fayl xHTML.." };
   private static final String[] ARCHIVE_MENU_ITEMS = new String[] { "Yig\'ish..", "Sochish.." };
   /**
    * Indexed by the row picked in the NEW_FILE_MENU_ITEMS submenu and passed as the file name to
    * openEditor: row 0 passes null and row 1 the fixed xhtml name.
    */
   private static final String[] NEW_FILE_TYPES = new String[] { null, "new_file.xhtml" };
   /**
    * Kept so refreshProfileMenu can attach a rebuilt profile list under its row 1.
    */
   private MenuItem toolsMenu;
   /**
    * Rows 4 and 6 carry submenus (search, and the colour and font labels); rows 0, 1, 2, 3, 5 and
    * 7 are acted on in menuCommandAction.
    */
   private static final String[] EDITOR_MENU_ITEMS = new String[] { "Qo\'shimchalar..", "Saqlash..",
                                                                    "Saqlash qayerga..", "Himoyani saqlash...   ",
                                                                    "Qidiruv", "Hamma ekran", "Ro\'yxat", "Yopish.." };
   private static final String[] COLOR_LABELS = new String[] { "Fon rangi", "Yozuv rangi", "Shreft turi",
                                                               "Stil shrefti", "Shreft razmeri  " };
   private static final String[] COLOR_NAMES = new String[] { "Qora", "Oq", "Kumush", "Qoramtir-ko\'k", "Rangli",
                                                              "Qoramtir-sariq", "Oltin", "Temir", "Qoramtir-qizil",
                                                              "\u041b\u0430\u0439\u043c\u043e\u0432\u044b\u0439" };
   /**
    * Same order and length as COLOR_NAMES: the row picked in either colour submenu indexes this
    * table directly, so row 1 gives 0xffffff, and a name added without a value would run past its
    * end.
    */
   private static final int[] COLOR_VALUES = new int[] { 0, 0xffffff, 0x5a5a5a, 0x191970, 0xff9dbf, 0x6b8e23, 0xffd700,
                                                          0xb0c4de, 0x8b0000, 0xafff50 };
   private static final String[] FONT_FACE_NAMES = new String[] { "Sistemali", "Proporsiyalangan ", "Bitta" };
   /**
    * Each FONT_*_VALUES table follows its *_NAMES list by index; setFont gets the picked value in
    * one position and -1 in the other two.
    */
   private static final int[] FONT_FACE_VALUES = new int[] { Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE };
   private static final String[] FONT_WEIGHT_NAMES = new String[] { "Oddiy ", "Semiz", "Qiya" };
   private static final int[] FONT_WEIGHT_VALUES = new int[] { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC };
   private static final String[] FONT_SIZE_NAMES = new String[] { "Yengil", "O\'rtacha ", "Katta" };
   private static final int[] FONT_SIZE_VALUES = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
   private static final String[] SEARCH_MENU_ITEMS = new String[] { "Izlash..", "Keyingi", "Orqaga" };
   private FileExplorerController fileManager = null;
   private CommandMenu mainMenu = null;
   private CommandMenu editorMenu = null;
   private TextDocument textDocument = null;
   private ProgressHelper progressView = null;
   private boolean started = false;
   /**
    * Two panes; the index into this array is the slot number passed to the controller and equals
    * paneSwitcher.currentIndex for the pane in front.
    */
   private FileListScreen[] panes = new FileListScreen[2];
   private PaneSwitcher paneSwitcher = null;
   private ConnectionProfile currentProfile = null;
   /**
    * confirmed carries the answer of the confirm alert, and cancelled that of the text box and
    * password form, from commandAction to the thread waiting in waitForInput, which reads them
    * after it wakes.
    */
   private boolean confirmed = false;
   private boolean cancelled = false;
   /**
    * Set while the about text is on the info form, so its OK calls closeAbout and startApp does
    * not cover it with the main menu.
    */
   private boolean aboutVisible = false;
   /**
    * Read by the error alert's OK handler: a fatal error clears the display and then ends the
    * MIDlet when exitAfterError is set, or closes the controller otherwise.
    */
   private boolean errorIsFatal = false;
   private boolean exitAfterError = false;
   /**
    * Thread blocked in waitForInput; notifyInput locks this same object, and the single field can
    * track only one pending dialog at a time.
    */
   private Thread waitingThread = null;
   /**
    * Entry whose attributes the file info form edits; set by showProperties and cleared by
    * applyFileAttributes.
    */
   private FileEntry propertiesFile = null;
   /**
    * True between showTextEditor and closeTextEditor; routes menu ids, progress bars and screen
    * restores to the editor.
    */
   private boolean editorOpen = false;
   /**
    * Largest text length the input box accepts, as granted by setMaxSize(2500); 0 until first
    * asked, and used to shorten the editor selection sent for editing.
    */
   private int maxSize = 0;
   /**
    * Last seen state of the FTPS row of the security choice, so itemStateChanged reacts only when
    * that row flips.
    */
   private boolean ftpsMode = false;
   /**
    * Placeholder ids, replaced by the MenuItem ids once getMainMenu runs; menuCommandAction
    * compares incoming ids against these fields.
    */
   public int mainMenuId = 0;
   public int toolsMenuId = 1;
   public int fileMenuId = 2;
   public int copyMenuId = 3;
   public int encodeMenuId = 4;
   public int openMenuId = 5;
   public int settingsMenuId = 6;
   public int newFileMenuId = 7;
   public int archiveMenuId = 8;
   public int profileMenuId;
   /**
    * Editor ids, assigned in getEditorMenu; until then they may equal main menu ids, which is why
    * menuCommandAction only checks them while editorOpen is true.
    */
   public int editorMenuId = 0;
   public int findMenuId = 2;
   public int fontColorMenuId = 3;
   public int backgroundColorMenuId = 4;
   public int fontFaceMenuId = 5;
   public int fontWeightMenuId = 6;
   public int fontSizeMenuId = 7;
   public Command okCommand;
   public Alert errorAlert;
   public Command backCommand;
   public Alert confirmAlert;
   public Form connectForm;
   public TextField serverField;
   public TextField userField;
   public TextField passwordField;
   public ChoiceGroup sameOutputChoice;
   public TextField portField;
   public TextBox inputTextBox;
   public Form infoForm;
   public StringItem infoText;
   public Form settingsForm;
   public TextField cacheSizeField;
   public ChoiceGroup settingsOptions;
   public TextField sharedPasswordField;
   public Form fileInfoForm;
   public StringItem fileInfoText;
   public ChoiceGroup fileAttributes;
   public Form passwordForm;
   public TextField passwordEntryField;
   public Form writeForm;
   public ChoiceGroup encodingChoice;
   public TextField maxSizeField;
   public ChoiceGroup ftpModeChoice;
   public StringItem settingsNote;
   public Command saveCommand;
   public Command deleteCommand;
   public TextField nameField;
   public ChoiceGroup albumModeChoice;
   public ChoiceGroup securityChoice;
   public ChoiceGroup connectionModeChoice;
   public StringItem connectNote;
   
   /**
    * The same ok and back Command objects are shared by all screens, so the source displayable
    * decides what a command means.
    */
   public void commandAction(final Command command, final Displayable displayable) {
      if (displayable == this.confirmAlert) {
         // Both branches wake the thread blocked in confirm, which reads confirmed afterwards.
         if (command == this.backCommand) {
            this.confirmed = false;
            this.notifyInput();
         }
         else if (command == this.okCommand) {
            this.confirmed = true;
            this.notifyInput();
         }
      }
      else if (displayable == this.connectForm) {
         if (command == this.backCommand) {
            // Back leaves the form without copying fields, so the loaded profile stays as it was.
            this.showCurrentScreen();
         }
         else if (command == this.deleteCommand) {
            // The delete command hands the loaded profile to saveSite with true, without first
            // copying the form fields, then rebuilds the profile submenu.
            this.connectProfile();
         }
         else if (command == this.okCommand) {
            // Returns to the menu first, then copies the fields and starts the connection in the
            // pane in front; currentProfile is cleared afterwards.
            this.showCurrentScreen();
            this.saveConnectionProfile();
         }
         else if (command == this.saveCommand) {
            // Save stores the copied fields without connecting and leaves the form on screen.
            this.saveProfile();
         }
      }
      else if (displayable == this.errorAlert) {
         if (command == this.okCommand) {
            // Fatal errors clear the display; the MIDlet then ends when exitAfterError is set, as
            // when startApp found no file API and created no controller to close, or else the
            // controller is closed.
            if (this.errorIsFatal) {
               Display.getDisplay(this).setCurrent(null);
               if (this.exitAfterError) {
                  this.dispose();
               }
               else {
                  this.fileManager.close();
               }
            }
            else {
               // A non-fatal error returns to the editor or the main menu.
               this.showCurrentScreen();
            }
         }
      }
      else if (displayable == this.infoForm) {
         if (command == this.okCommand) {
            this.showCurrentScreen();
            // Dismissing the about text lets closeAbout run the controller's registration check.
            if (this.aboutVisible) {
               this.closeAbout();
            }
         }
      }
      else if (displayable == this.inputTextBox) {
         // Back and OK on the text box and password form only set cancelled and wake the waiting
         // thread; getInputText and getPassword read the fields and restore the screen themselves.
         if (command == this.backCommand) {
            this.cancelled = true;
            this.notifyInput();
         }
         else if (command == this.okCommand) {
            this.cancelled = false;
            this.notifyInput();
         }
      }
      else if (displayable == this.fileInfoForm) {
         if (command == this.backCommand) {
            // Back discards attribute changes, OK writes them; both close the form.
            this.applyFileAttributes(true);
         }
         else if (command == this.okCommand) {
            this.applyFileAttributes(false);
         }
      }
      else if (displayable == this.passwordForm) {
         if (command == this.backCommand) {
            this.cancelled = true;
            this.notifyInput();
         }
         else if (command == this.okCommand) {
            this.cancelled = false;
            this.notifyInput();
         }
      }
      else if (displayable == this.settingsForm) {
         if (command == this.backCommand) {
            // Back discards the edits, OK applies them; both rebuild the form next time.
            this.applySettings(true);
         }
         else if (command == this.okCommand) {
            this.applySettings(false);
         }
      }
      else if (displayable == this.writeForm) {
         if (command == this.backCommand) {
            // Back discards the write options, OK applies them; the form is dropped either way.
            this.applyWriteOptions(true);
         }
         else if (command == this.okCommand) {
            this.applyWriteOptions(false);
         }
      }
   }
   
   /**
    * Created once and shared by every form and alert; showNagScreen removes and re-adds this exact
    * object.
    */
   private Command getOkCommand() {
      if (this.okCommand == null) {
         this.okCommand = new Command("\u041e\u041a", Command.OK, 1);
      }
      return this.okCommand;
   }
   
   /**
    * The error alert has no timeout, so it stays until OK and the handler in commandAction picks
    * the next screen.
    */
   private Alert getErrorAlert() {
      if (this.errorAlert == null) {
         (this.errorAlert = new Alert("Xato!", "", null, AlertType.ALARM)).addCommand(this.getOkCommand());
         this.errorAlert.setCommandListener(this);
         this.errorAlert.setTimeout(Alert.FOREVER);
      }
      return this.errorAlert;
   }
   
   private Command getBackCommand() {
      if (this.backCommand == null) {
         this.backCommand = new Command("Orqaga", Command.BACK, 2);
      }
      return this.backCommand;
   }
   
   /**
    * Confirm alert with OK and Back and no timeout, used by confirm for a yes or no answer.
    */
   private Alert getConfirmAlert() {
      if (this.confirmAlert == null) {
         (this.confirmAlert = new Alert("Isbotlang", "", null, AlertType.CONFIRMATION)).addCommand(this.getOkCommand());
         this.confirmAlert.addCommand(this.getBackCommand());
         this.confirmAlert.setCommandListener(this);
         this.confirmAlert.setTimeout(Alert.FOREVER);
      }
      return this.confirmAlert;
   }
   
   /**
    * Item order fixes the form layout; item changes go to itemStateChanged, which keeps the FTPS
    * row, the last security row, the mode choice and the port in step.
    */
   private Form getConnectForm() {
      if (this.connectForm == null) {
         (this.connectForm = new Form("Ulanish", new Item[] { this.getNameField(), this.getServerField(), this.getSameOutputChoice(), this.getUserField(), this.getPasswordField(), this.getPortField(), this.getSecurityChoice(), this.getConnectNote(), this.getConnectionModeChoice() })).addCommand(this.getOkCommand());
         this.connectForm.addCommand(this.getBackCommand());
         this.connectForm.addCommand(this.getSaveCommand());
         this.connectForm.addCommand(this.getDeleteCommand());
         this.connectForm.setCommandListener(this);
         this.connectForm.setItemStateListener(this);
      }
      return this.connectForm;
   }
   
   private TextField getServerField() {
      if (this.serverField == null) {
         this.serverField = new TextField("Server:", "", 120, TextField.NON_PREDICTIVE);
      }
      return this.serverField;
   }
   
   private TextField getUserField() {
      if (this.userField == null) {
         this.userField = new TextField("Foydalanuvchi:", "", 120, TextField.ANY);
      }
      return this.userField;
   }
   
   private TextField getPasswordField() {
      if (this.passwordField == null) {
         this.passwordField = new TextField("Parolni kiriting:", "", 120, TextField.PASSWORD | TextField.NON_PREDICTIVE);
      }
      return this.passwordField;
   }
   
   private ChoiceGroup getSameOutputChoice() {
      if (this.sameOutputChoice == null) {
         this.sameOutputChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Bir xil chiqish" }, new Image[] { null });
         this.sameOutputChoice.setSelectedFlags(new boolean[] { false });
      }
      return this.sameOutputChoice;
   }
   
   private TextField getPortField() {
      if (this.portField == null) {
         // Starts at the plain FTP port 21; five digits are enough for 65535, the highest port
         // copyFieldsToProfile accepts.
         this.portField = new TextField("Port:\n", "21", 5, TextField.NUMERIC);
      }
      return this.portField;
   }
   
   private TextBox getInputTextBox() {
      if (this.inputTextBox == null) {
         // Shared input box; getInputText drops it after each call, and menuCommandAction asks it
         // for the size the platform grants.
         this.inputTextBox = new TextBox("", "", 120, TextField.ANY);
         this.inputTextBox.addCommand(this.getOkCommand());
         this.inputTextBox.addCommand(this.getBackCommand());
         this.inputTextBox.setCommandListener(this);
      }
      return this.inputTextBox;
   }
   
   private Form getInfoForm() {
      if (this.infoForm == null) {
         (this.infoForm = new Form("", new Item[] { this.getInfoText() })).addCommand(this.getOkCommand());
         this.infoForm.setCommandListener(this);
      }
      return this.infoForm;
   }
   
   private StringItem getInfoText() {
      if (this.infoText == null) {
         this.infoText = new StringItem("", "");
      }
      return this.infoText;
   }
   
   private Form getSettingsForm() {
      if (this.settingsForm == null) {
         (this.settingsForm = new Form("Sozlamalar", new Item[] { this.getSettingsOptions(), this.getSharedPasswordField(), this.getCacheSizeField(), this.getSettingsNote(), this.getFtpModeChoice() })).addCommand(this.getOkCommand());
         this.settingsForm.addCommand(this.getBackCommand());
         this.settingsForm.setCommandListener(this);
      }
      return this.settingsForm;
   }
   
   /**
    * At most two characters, so the value applySettings parses fits the byte it is cast to.
    */
   private TextField getCacheSizeField() {
      if (this.cacheSizeField == null) {
         this.cacheSizeField = new TextField("Kesh razmeri", "", 2, TextField.NUMERIC);
      }
      return this.cacheSizeField;
   }
   
   /**
    * Row 0 feeds showGrid, row 1 showHidden and row 2 passiveMode in applySettings, and
    * fillSettingsFields sets them back the same way.
    */
   private ChoiceGroup getSettingsOptions() {
      if (this.settingsOptions == null) {
         (this.settingsOptions = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Albomli rejim", "Yashirin fayl", "Sust rejim FTP" }, new Image[] { null, null, null })).setSelectedFlags(new boolean[] { false, false, false });
      }
      return this.settingsOptions;
   }
   
   private TextField getSharedPasswordField() {
      if (this.sharedPasswordField == null) {
         this.sharedPasswordField = new TextField("Bir xil parol", "", 120, TextField.NON_PREDICTIVE);
      }
      return this.sharedPasswordField;
   }
   
   private Form getFileInfoForm() {
      if (this.fileInfoForm == null) {
         (this.fileInfoForm = new Form("Fayl haqida", new Item[] { this.getFileInfoText(), this.getFileAttributes() })).addCommand(this.getOkCommand());
         this.fileInfoForm.addCommand(this.getBackCommand());
         this.fileInfoForm.setCommandListener(this);
      }
      return this.fileInfoForm;
   }
   
   private StringItem getFileInfoText() {
      if (this.fileInfoText == null) {
         this.fileInfoText = new StringItem("", "");
      }
      return this.fileInfoText;
   }
   
   /**
    * Rows 0 to 2 mirror file attributes 0 to 2 by index, set in showProperties and written back in
    * applyFileAttributes.
    */
   private ChoiceGroup getFileAttributes() {
      if (this.fileAttributes == null) {
         (this.fileAttributes = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "O\'qilish", "Yozish", "Yashirish" }, new Image[] { null, null, null })).setSelectedFlags(new boolean[] { false, false, false });
      }
      return this.fileAttributes;
   }
   
   /**
    * Rebuilt for each getPassword call, because a confirm field may be appended to it.
    */
   private Form getPasswordForm() {
      if (this.passwordForm == null) {
         (this.passwordForm = new Form("Parolni kiriting", new Item[] { this.getPasswordEntryField() })).addCommand(this.getOkCommand());
         this.passwordForm.addCommand(this.getBackCommand());
         this.passwordForm.setCommandListener(this);
      }
      return this.passwordForm;
   }
   
   private TextField getPasswordEntryField() {
      if (this.passwordEntryField == null) {
         this.passwordEntryField = new TextField("Parolni kiriting", "", 120, TextField.PASSWORD);
      }
      return this.passwordEntryField;
   }
   
   private Form getWriteForm() {
      if (this.writeForm == null) {
         (this.writeForm = new Form("Yozish", new Item[] { this.getAlbumModeChoice(), this.getEncodingChoice(), this.getMaxSizeField() })).addCommand(this.getOkCommand());
         this.writeForm.addCommand(this.getBackCommand());
         this.writeForm.setCommandListener(this);
      }
      return this.writeForm;
   }
   
   /**
    * Starts empty; fillEncodingChoices appends the options, and applyWriteOptions drops the choice
    * so the next fill starts from an empty list.
    */
   private ChoiceGroup getEncodingChoice() {
      if (this.encodingChoice == null) {
         (this.encodingChoice = new ChoiceGroup("Kodlash", Choice.POPUP, new String[0], new Image[0])).setSelectedFlags(new boolean[0]);
      }
      return this.encodingChoice;
   }
   
   /**
    * Three digits of kilobytes, filled from settings.maxFileSize / 1024.
    */
   private TextField getMaxSizeField() {
      if (this.maxSizeField == null) {
         this.maxSizeField = new TextField("Maks. Razmer (kb)", "", 3, TextField.NUMERIC);
      }
      return this.maxSizeField;
   }
   
   /**
    * The selected index becomes SaveData.defaultFtpMode; it starts on row 0 and fillSettingsFields
    * moves it to the stored default.
    */
   private ChoiceGroup getFtpModeChoice() {
      if (this.ftpModeChoice == null) {
         (this.ftpModeChoice = new ChoiceGroup("Rejim FTP jim turing!", Choice.EXCLUSIVE, new String[] { "0", "1", "2", "3" }, new Image[] { null, null, null, null })).setSelectedFlags(new boolean[] { true, false, false, false });
      }
      return this.ftpModeChoice;
   }
   
   private StringItem getSettingsNote() {
      if (this.settingsNote == null) {
         this.settingsNote = new StringItem("Sozlamalar:", "Ulanishda xatolik bo\'lyapti. (faqat dokumentli)");
      }
      return this.settingsNote;
   }
   
   private Command getSaveCommand() {
      if (this.saveCommand == null) {
         this.saveCommand = new Command("Saqlash", Command.OK, 2);
      }
      return this.saveCommand;
   }
   
   private Command getDeleteCommand() {
      if (this.deleteCommand == null) {
         this.deleteCommand = new Command("O\'chirish", Command.OK, 3);
      }
      return this.deleteCommand;
   }
   
   private TextField getNameField() {
      if (this.nameField == null) {
         this.nameField = new TextField("Ismi:", "", 20, TextField.ANY);
      }
      return this.nameField;
   }
   
   private ChoiceGroup getAlbumModeChoice() {
      if (this.albumModeChoice == null) {
         (this.albumModeChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Albomli rejim" }, new Image[] { null })).setSelectedFlags(new boolean[] { false });
      }
      return this.albumModeChoice;
   }
   
   /**
    * Row 0 maps to passiveMode, row 1 to ftpsMode, row 2 to ftpsChannelEncrypted and row 3 to
    * lastResort, both in copyFieldsToProfile and loadProfile.
    */
   private ChoiceGroup getSecurityChoice() {
      if (this.securityChoice == null) {
         (this.securityChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Sust rejim", "FTPS rejimi havfli emas", "Kodni ochib bo\'lmayapti FTPS kanali orqali", "Sizning ism serveringiz sust rejimli" }, new Image[] { null, null, null, null })).setSelectedFlags(new boolean[] { false, false, false, false });
      }
      return this.securityChoice;
   }
   
   /**
    * Starts with no row selected; loadProfile selects the profile's ftpMode before the form is
    * shown.
    */
   private ChoiceGroup getConnectionModeChoice() {
      if (this.connectionModeChoice == null) {
         (this.connectionModeChoice = new ChoiceGroup("Rejim FTP", Choice.EXCLUSIVE, new String[] { "0", "1", "2", "3" }, new Image[] { null, null, null, null })).setSelectedFlags(new boolean[] { false, false, false, false });
      }
      return this.connectionModeChoice;
   }
   
   private StringItem getConnectNote() {
      if (this.connectNote == null) {
         this.connectNote = new StringItem("Sozlamalar:", "Ulanishda xatolik bo\'lyapti. (faqat dokumentli)");
      }
      return this.connectNote;
   }
   
   /**
    * Builds the main menu once: a root MenuItem from MAIN_MENU_ITEMS with submenus attached at the
    * row that opens them, then each itemId is copied into the public id fields that
    * menuCommandAction compares.
    */
   private CommandMenu getMainMenu() {
      if (this.mainMenu == null) {
         // startApp creates fileManager before the first call here, but only on a phone with the
         // file API; without it there are no settings and the menu is a list.
         this.mainMenu = new CommandMenu(this, this.fileManager != null && this.fileManager.settings.showGrid);
         this.mainMenu.setLabel(null);
         final MenuItem rootItem = new MenuItem(ElneNor.MAIN_MENU_ITEMS, this.mainMenu, this);
         this.mainMenu.rootItem = rootItem;
         final MenuItem child = new MenuItem(ElneNor.TOOLS_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child, 0);
         this.toolsMenu = child;
         final MenuItem child2 = new MenuItem(ElneNor.FILE_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child2, 1);
         final MenuItem child3 = new MenuItem(ElneNor.COPY_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child3, 2);
         final MenuItem child4 = new MenuItem(ElneNor.ENCODE_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child4, 3);
         final MenuItem child5 = new MenuItem(ElneNor.OPEN_MENU_ITEMS, this.mainMenu, this);
         // The open submenu sits under root row 5 and itself carries the new-file submenu under
         // its row 1.
         rootItem.addChild(child5, 5);
         final MenuItem child6 = new MenuItem(ElneNor.SETTINGS_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child6, 7);
         final MenuItem child7 = new MenuItem(ElneNor.NEW_FILE_MENU_ITEMS, this.mainMenu, this);
         child5.addChild(child7, 1);
         final MenuItem child8 = new MenuItem(ElneNor.ARCHIVE_MENU_ITEMS, this.mainMenu, this);
         rootItem.addChild(child8, 4);
         // Ids exist only once the MenuItems are built, so the placeholder values of the fields
         // are overwritten here.
         this.mainMenuId = rootItem.itemId;
         this.toolsMenuId = child.itemId;
         this.fileMenuId = child2.itemId;
         this.copyMenuId = child3.itemId;
         this.encodeMenuId = child4.itemId;
         this.openMenuId = child5.itemId;
         this.settingsMenuId = child6.itemId;
         this.newFileMenuId = child7.itemId;
         this.archiveMenuId = child8.itemId;
      }
      return this.mainMenu;
   }
   
   /**
    * Needs fileManager, since the grid mode comes from settings.editorGrid, read once at
    * construction; closeTextEditor drops the menu so a later open reads the setting again.
    */
   private CommandMenu getEditorMenu() {
      if (this.editorMenu == null) {
         final SaveData settings = this.fileManager.settings;
         this.editorMenu = new CommandMenu(this, settings.editorGrid);
         this.editorMenu.setLabel(null);
         final MenuItem rootItem = new MenuItem(ElneNor.EDITOR_MENU_ITEMS, this.editorMenu, this);
         this.editorMenu.rootItem = rootItem;
         final MenuItem child = new MenuItem(ElneNor.COLOR_LABELS, this.editorMenu, this);
         // The colour and font label submenu hangs under row 6 and the search submenu under row 4.
         rootItem.addChild(child, 6);
         final MenuItem child2 = new MenuItem(ElneNor.SEARCH_MENU_ITEMS, this.editorMenu, this);
         rootItem.addChild(child2, 4);
         final MenuItem child3 = new MenuItem(ElneNor.COLOR_NAMES, this.editorMenu, this);
         // The same COLOR_NAMES list backs two submenus. The row under "Fon rangi" reports as
         // backgroundColorMenuId and the next as fontColorMenuId; COLOR_LABELS order decides which
         // is which.
         child.addChild(child3, 0);
         final MenuItem child4 = new MenuItem(ElneNor.COLOR_NAMES, this.editorMenu, this);
         child.addChild(child4, 1);
         // Rows 2, 3 and 4 of COLOR_LABELS open the face, weight and size lists, whose rows index
         // the matching FONT_*_VALUES tables.
         final MenuItem child5 = new MenuItem(ElneNor.FONT_FACE_NAMES, this.editorMenu, this);
         child.addChild(child5, 2);
         final MenuItem child6 = new MenuItem(ElneNor.FONT_WEIGHT_NAMES, this.editorMenu, this);
         child.addChild(child6, 3);
         final MenuItem child7 = new MenuItem(ElneNor.FONT_SIZE_NAMES, this.editorMenu, this);
         child.addChild(child7, 4);
         this.editorMenuId = rootItem.itemId;
         this.findMenuId = child2.itemId;
         this.backgroundColorMenuId = child3.itemId;
         this.fontColorMenuId = child4.itemId;
         this.fontFaceMenuId = child5.itemId;
         this.fontWeightMenuId = child6.itemId;
         this.fontSizeMenuId = child7.itemId;
      }
      return this.editorMenu;
   }
   
   /**
    * Created with the editor menu, the controller's settings and empty text; showTextEditor loads
    * the real content.
    */
   private TextDocument getTextDocument() {
      if (this.textDocument == null) {
         this.textDocument = new TextDocument(this.getEditorMenu(), this, "", this.fileManager.settings);
      }
      return this.textDocument;
   }
   
   /**
    * Runs the setup once, guarded by started, since the platform may call startApp again after
    * pauseApp; without the file API started stays false and the fatal error ends the MIDlet.
    */
   public void startApp() {
      if (!this.started) {
         final Canvas splashCanvas = new SplashCanvas("\u00a9 SampleSoft");
         // serviceRepaints paints the splash now, before the short sleep and the blocking setup
         // that follows.
         Display.getDisplay(this).setCurrent(splashCanvas);
         splashCanvas.serviceRepaints();
         pause(20L);
         if (Platform.supportsFileApi()) {
            this.fileManager = new FileExplorerController(this);
         }
         // The pane switcher is attached to the main menu and holds both panes, so slot 0 and slot
         // 1 in later calls mean panes[0] and panes[1].
         this.paneSwitcher = new PaneSwitcher(this.getMainMenu());
         this.panes[0] = new FileListScreen(this.paneSwitcher, this);
         this.panes[1] = new FileListScreen(this.paneSwitcher, this);
         this.getMainMenu().addPane(this.paneSwitcher);
         this.paneSwitcher.addPane(this.panes[0]);
         this.paneSwitcher.addPane(this.panes[1]);
         if (Platform.supportsFileApi()) {
            // Opens local files in slot 0, then builds the profile submenu, which needs the tools
            // submenu created by getMainMenu above.
            this.fileManager.openLocalAsync(0);
            this.refreshProfileMenu();
            pause(100L);
            // If the about text went up during setup, aboutVisible is set and the main menu does
            // not replace it; the info form's OK shows the menu later.
            if (!this.aboutVisible) {
               Display.getDisplay(this).setCurrent(this.getMainMenu());
            }
            this.started = true;
         }
         else {
            // Makes the OK of this fatal alert call dispose, because no controller exists to
            // close.
            this.exitAfterError = true;
            this.showError("Bu telefonni      Fayllari yopiq,ishlating MobyExplorer.\nChiqish..", true);
         }
      }
   }
   
   /**
    * Dispatches a menu selection, where index is the row within the menu and menuId the id of the
    * submenu. Editor menus are checked first and return, because editor and main-menu ids are
    * assigned from separate menus and can coincide.
    */
   public void menuCommandAction(int index, final int menuId) {
      // While the editor is open every selection is handled in this branch and the method returns,
      // even when no editor id matches.
      if (this.editorOpen) {
         if (menuId == this.editorMenuId) {
            switch (index) {
               case 0: {
                  // Sends the selected range for editing, shortened to fit the input box: with
                  // maxSize 2500 and a selection from 100 to 3000, the end becomes 2600.
                  final int selectionStart = this.getTextDocument().getSelectionStart();
                  int selectionEnd = this.getTextDocument().getSelectionEnd();
                  if (this.maxSize == 0) {
                     // On first use the text box reports its maximum; setMaxSize may grant less
                     // than 2500, and the granted value is cached.
                     this.maxSize = this.getInputTextBox().setMaxSize(2500);
                  }
                  if (selectionEnd - selectionStart > this.maxSize) {
                     selectionEnd = selectionStart + this.maxSize;
                  }
                  this.fileManager.editText(selectionStart, selectionEnd);
                  break;
               }
               case 1: {
                  // Rows 1, 2 and 3 differ only in the two flags passed to startSave for the
                  // current slot.
                  this.fileManager.startSave(this.paneSwitcher.currentIndex, false, false);
                  break;
               }
               case 2: {
                  this.fileManager.startSave(this.paneSwitcher.currentIndex, true, false);
                  break;
               }
               case 3: {
                  this.fileManager.startSave(this.paneSwitcher.currentIndex, true, true);
                  break;
               }
               case 5: {
                  // Row 5 refreshes the editor menu, the same call showTextEditor makes when the
                  // menu mode differs from settings.fullScreen.
                  this.getEditorMenu().refresh();
                  break;
               }
               case 7: {
                  // Closing goes through the controller with the current menu mode rather than
                  // calling closeTextEditor directly.
                  this.disposeTextEditor();
                  break;
               }
            }
         }
         else if (menuId == this.findMenuId) {
            switch (index) {
               case 0: {
                  // Search row 0 starts a new search; rows 1 and 2 repeat it forward or backward
                  // through findNextPrevious.
                  this.fileManager.startSearch(false, true);
                  break;
               }
               case 1: {
                  this.findNextPrevious(true);
                  break;
               }
               case 2: {
                  this.findNextPrevious(false);
                  break;
               }
            }
         }
         else if (menuId == this.fontColorMenuId) {
            this.getTextDocument().setFontColor(ElneNor.COLOR_VALUES[index]);
         }
         else if (menuId == this.backgroundColorMenuId) {
            this.getTextDocument().setBackgroundColor(ElneNor.COLOR_VALUES[index]);
         }
         else if (menuId == this.fontFaceMenuId) {
            try {
               // A TextException from setFont is shown as a non-fatal error and the editor stays
               // open.
               this.getTextDocument().setFont(ElneNor.FONT_FACE_VALUES[index], -1, -1);
            }
            catch (final TextException ex) {
               this.showError(ex.getMessage());
            }
         }
         else if (menuId == this.fontWeightMenuId) {
            try {
               this.getTextDocument().setFont(-1, ElneNor.FONT_WEIGHT_VALUES[index], -1);
            }
            catch (final TextException ex) {
               this.showError(ex.getMessage());
            }
         }
         else if (menuId == this.fontSizeMenuId) {
            try {
               this.getTextDocument().setFont(-1, -1, ElneNor.FONT_SIZE_VALUES[index]);
            }
            catch (final TextException ex) {
               this.showError(ex.getMessage());
            }
         }
         return;
      }
      if (menuId == this.mainMenuId) {
         switch (index) {
            // Root rows 6 and 8 have no submenu and are acted on here; the other rows open
            // submenus.
            case 6: {
               this.showProperties();
               break;
            }
            case 8: {
               // Exit clears the display before the controller closes.
               Display.getDisplay(this).setCurrent(null);
               this.fileManager.close();
               break;
            }
         }
      }
      else if (menuId == this.toolsMenuId) {
         switch (index) {
            case 0: {
               // Row 0 reopens local files in the current pane and row 2 disconnects it.
               this.fileManager.openLocalAsync(this.paneSwitcher.currentIndex);
               break;
            }
            case 2: {
               this.fileManager.disconnectAsync(this.paneSwitcher.currentIndex);
               break;
            }
         }
      }
      else if (menuId == this.fileMenuId) {
         switch (index) {
            case 0: {
               this.fileManager.goUp(this.paneSwitcher.currentIndex);
               break;
            }
            case 1: {
               this.deleteSelected();
               break;
            }
            case 2: {
               // Rename needs a selected entry and does nothing without one.
               final FileEntry selectedEntry = this.panes[this.paneSwitcher.currentIndex].getSelectedEntry();
               if (selectedEntry != null) {
                  this.fileManager.renameEntry(selectedEntry, this.paneSwitcher.currentIndex);
                  break;
               }
               break;
            }
            case 3: {
               this.fileManager.newFolder(this.paneSwitcher.currentIndex);
               break;
            }
            case 4: {
               this.fileManager.reloadFolder(this.paneSwitcher.currentIndex);
               break;
            }
         }
      }
      else if (menuId == this.copyMenuId) {
         switch (index) {
            case 0: {
               // Copy actions take every selected entry of the pane in front; a null or empty
               // selection does nothing.
               final FileEntry[] selectedEntries = this.panes[this.paneSwitcher.currentIndex].getSelectedEntries();
               if (selectedEntries != null && selectedEntries.length != 0) {
                  this.fileManager.copyToClipboard(selectedEntries, this.paneSwitcher.currentIndex);
                  break;
               }
               break;
            }
            case 1: {
               // Paste needs no selection; the target is the current slot.
               this.fileManager.pasteFromClipboard(this.paneSwitcher.currentIndex);
               break;
            }
            case 2: {
               final FileEntry[] selectedEntries = this.panes[this.paneSwitcher.currentIndex].getSelectedEntries();
               if (selectedEntries != null && selectedEntries.length != 0) {
                  this.fileManager.copyTo(this.paneSwitcher.currentIndex, selectedEntries);
                  break;
               }
               break;
            }
            case 3: {
               this.fileManager.changeBaseDir(this.paneSwitcher.currentIndex);
               break;
            }
            case 4: {
               // Rows 4 and 5 change the pane's selection without calling the controller.
               this.panes[this.paneSwitcher.currentIndex].setAllSelected(true);
               break;
            }
            case 5: {
               this.panes[this.paneSwitcher.currentIndex].setAllSelected(false);
               break;
            }
         }
      }
      else if (menuId == this.encodeMenuId) {
         switch (index) {
            case 0: {
               // Row 0 passes false and row 1 true to encryptFiles.
               this.encryptSelectedFiles(false);
               break;
            }
            case 1: {
               this.encryptSelectedFiles(true);
               break;
            }
         }
      }
      else if (menuId == this.archiveMenuId) {
         switch (index) {
            case 0: {
               // Row 0 passes true and row 1 false to packFiles.
               this.packSelectedFiles(true);
               break;
            }
            case 1: {
               this.packSelectedFiles(false);
               break;
            }
         }
      }
      else if (menuId == this.openMenuId) {
         switch (index) {
            case 0: {
               this.openFile();
               break;
            }
            case 2: {
               // The write options form is filled from settings just before it is shown, because
               // applyWriteOptions drops it each time.
               this.fillEncodingChoices();
               Display.getDisplay(this).setCurrent(this.getWriteForm());
               break;
            }
         }
      }
      else if (menuId == this.settingsMenuId) {
         switch (index) {
            case 0: {
               // The settings form is likewise refilled from SaveData before each showing.
               this.fillSettingsFields();
               Display.getDisplay(this).setCurrent(this.getSettingsForm());
               break;
            }
            case 1: {
               this.fileManager.showRegistrationDialog();
               break;
            }
            case 2: {
               this.fileManager.showHelp();
               break;
            }
            case 3: {
               this.fileManager.showAbout();
               break;
            }
         }
      }
      else if (menuId == this.newFileMenuId) {
         // New-file rows map through NEW_FILE_TYPES to the name passed to openEditor for the
         // current slot.
         this.fileManager.openEditor(ElneNor.NEW_FILE_TYPES[index], this.paneSwitcher.currentIndex);
      }
      else if (menuId == this.profileMenuId) {
         // A profile row is loaded into the connection form, a fresh profile for row 0, and the
         // form is shown.
         this.loadProfile(index);
         Display.getDisplay(this).setCurrent(this.getConnectForm());
      }
   }
   
   /**
    * Returns the Moby-Encoding-Custom application property when present, else MobyEncodingDefault;
    * getAppProperty gives null for a missing key, so both missing yields null.
    */
   public String getEncodingProperty() {
      String propertyValue;
      if ((propertyValue = this.getAppProperty("Moby-Encoding-Custom")) == null) {
         propertyValue = this.getAppProperty("MobyEncodingDefault");
      }
      return propertyValue;
   }
   
   /**
    * Cancel from the progress bar hands the shared progress helper to the controller.
    */
   public void progressBarCancel() {
      this.fileManager.cancelProgress(this.getCurrentProgressView());
   }
   
   /**
    * One ProgressHelper is kept and pointed at the progress bar of whichever menu is showing;
    * moving between editor and main menu only swaps its bar.
    */
   private ProgressHelper getCurrentProgressView() {
      final ProgressBar progressBar = this.editorOpen ? this.getEditorMenu().progressBar : this.getMainMenu().progressBar;
      if (this.progressView == null) {
         this.progressView = new ProgressHelper(progressBar);
      }
      else {
         this.progressView.bar = progressBar;
      }
      return this.progressView;
   }
   
   /**
    * Copies every connection form value into currentProfile; does nothing when no profile is
    * loaded.
    */
   private void copyFieldsToProfile() {
      if (this.currentProfile != null) {
         this.currentProfile.name = this.getNameField().getString();
         this.currentProfile.host = this.getServerField().getString();
         this.currentProfile.user = this.getUserField().getString();
         this.currentProfile.password = this.getPasswordField().getString();
         try {
            // An empty or non-numeric port, or one above 65535, leaves the previous port: typing
            // 70000 over a stored 21 keeps 21.
            final int port = Integer.parseInt(this.getPortField().getString());
            if (port <= 65535) {
               this.currentProfile.port = port;
            }
         }
         catch (final NumberFormatException ex) {}
         this.currentProfile.sameOutput = this.getSameOutputChoice().isSelected(0);
         this.currentProfile.passiveMode = this.getSecurityChoice().isSelected(0);
         this.currentProfile.ftpsMode = this.getSecurityChoice().isSelected(1);
         this.currentProfile.ftpsChannelEncrypted = this.getSecurityChoice().isSelected(2);
         this.currentProfile.lastResort = this.getSecurityChoice().isSelected(3);
         this.currentProfile.ftpMode = this.getConnectionModeChoice().getSelectedIndex();
      }
   }
   
   /**
    * Reacts only when the FTPS row flips against ftpsMode; programmatic setSelectedIndex calls do
    * not reach this listener, so loadProfile's form filling triggers nothing.
    */
   public void itemStateChanged(final Item item) {
      final boolean supportsSecureConnections = Platform.supportsSecureConnections();
      if (item == this.securityChoice && this.getSecurityChoice().isSelected(1) != this.ftpsMode) {
         this.ftpsMode = !this.ftpsMode;
         // Row 3 follows the FTPS tick.
         this.getSecurityChoice().setSelectedIndex(3, this.ftpsMode);
         // Where secure connections are supported, turning FTPS on selects mode 2.
         if (this.ftpsMode && supportsSecureConnections) {
            this.getConnectionModeChoice().setSelectedIndex(2, true);
         }
         else if (!this.ftpsMode && supportsSecureConnections) {
            // Leaving FTPS restores the global default mode index from SaveData.defaultFtpMode.
            this.getConnectionModeChoice().setSelectedIndex(SaveData.defaultFtpMode, true);
         }
         // switch between the default FTP and FTPS ports
         if (this.ftpsMode && this.getPortField().getString().compareTo("21") == 0) {
            // Only default ports are swapped, so a custom port survives: 21 becomes 990 when FTPS
            // is ticked, 990 becomes 21 when it is cleared, and 2121 stays.
            this.getPortField().setString("990");
         }
         else if (!this.ftpsMode && this.getPortField().getString().compareTo("990") == 0) {
            this.getPortField().setString("21");
         }
      }
   }
   
   /**
    * Copies the form, connects in the pane in front and forgets the profile, so Save and delete on
    * the form do nothing until a profile is loaded again.
    */
   private void saveConnectionProfile() {
      this.copyFieldsToProfile();
      this.fileManager.connectAsync(this.currentProfile, this.paneSwitcher.currentIndex);
      this.currentProfile = null;
   }
   
   /**
    * Back (discard true) discards edits. In both cases the form items are nulled so the next open
    * rebuilds them and refills them from settings.
    */
   private void applySettings(final boolean discard) {
      // Returns to the main menu first; a parse error then shows its alert over it.
      Display.getDisplay(this).setCurrent(this.getMainMenu());
      if (!discard) {
         final SaveData settings = this.fileManager.settings;
         final boolean selected = this.getSettingsOptions().isSelected(0);
         // The grid layout is only pushed to the menu when it changes.
         if (selected != settings.showGrid) {
            settings.showGrid = selected;
            this.getMainMenu().setGrid(selected);
         }
         settings.showHidden = this.getSettingsOptions().isSelected(1);
         settings.passiveMode = this.getSettingsOptions().isSelected(2);
         settings.anonymousPassword = this.getSharedPasswordField().getString();
         // The FTP mode is a static default, also used by loadProfile for a new profile.
         SaveData.defaultFtpMode = this.getFtpModeChoice().getSelectedIndex();
         try {
            // The settings above are already assigned; an empty cache size throws
            // NumberFormatException, shows the error and skips only setSettings.
            settings.cacheSize = (byte)Integer.parseInt(this.getCacheSizeField().getString());
            this.fileManager.setSettings(settings);
         }
         catch (final NumberFormatException ex) {
            this.showError("Bo\'m-bo\'sh nomer");
         }
      }
      this.cacheSizeField = null;
      this.settingsOptions = null;
      this.sharedPasswordField = null;
      this.settingsNote = null;
      this.ftpModeChoice = null;
      this.settingsForm = null;
   }
   
   /**
    * Album mode, encoding name and maximum size in kilobytes go to applyEditorSettings; an empty
    * size shows an error and applies none of them.
    */
   private void applyWriteOptions(final boolean discard) {
      Display.getDisplay(this).setCurrent(this.getMainMenu());
      if (!discard) {
         final boolean selected = this.getAlbumModeChoice().isSelected(0);
         // The encoding is taken as the label of the selected popup row.
         final String encoding = this.getEncodingChoice().getString(this.getEncodingChoice().getSelectedIndex());
         try {
            final int maxKb = Integer.parseInt(this.getMaxSizeField().getString());
            this.fileManager.applyEditorSettings(selected, encoding, maxKb);
         }
         catch (final NumberFormatException ex) {
            this.showError("Bo\'m-bo\'sh nomer");
         }
      }
      // The form is dropped so fillEncodingChoices appends to a fresh, empty choice next time
      // instead of repeating rows.
      this.maxSizeField = null;
      this.encodingChoice = null;
      this.albumModeChoice = null;
      this.writeForm = null;
   }
   
   /**
    * Writes back changed attribute flags of propertiesFile, which showProperties sets before it
    * shows the file info form.
    */
   private void applyFileAttributes(final boolean discard) {
      if (!discard) {
         // Each flag is set only when the tick differs from the entry, but writeAttributes is
         // called even when nothing changed.
         if (this.propertiesFile.hasAttribute((byte)2) != this.getFileAttributes().isSelected(2)) {
            this.propertiesFile.setAttribute((byte)2, this.getFileAttributes().isSelected(2));
         }
         if (this.propertiesFile.hasAttribute((byte)1) != this.getFileAttributes().isSelected(1)) {
            this.propertiesFile.setAttribute((byte)1, this.getFileAttributes().isSelected(1));
         }
         if (this.propertiesFile.hasAttribute((byte)0) != this.getFileAttributes().isSelected(0)) {
            this.propertiesFile.setAttribute((byte)0, this.getFileAttributes().isSelected(0));
         }
         this.fileManager.writeAttributes(this.propertiesFile, this.paneSwitcher.currentIndex);
      }
      // Form and entry are released on both paths, so the next showProperties builds a new form.
      this.fileAttributes = null;
      this.fileInfoText = null;
      this.fileInfoForm = null;
      this.propertiesFile = null;
      Display.getDisplay(this).setCurrent(this.getMainMenu());
   }
   
   /**
    * Does nothing without a selection; otherwise passes the flag and all selected entries of the
    * current pane to packFiles.
    */
   private void packSelectedFiles(final boolean pack) {
      final FileEntry[] selectedEntries = this.panes[this.paneSwitcher.currentIndex].getSelectedEntries();
      if (selectedEntries != null && selectedEntries.length != 0) {
         this.fileManager.packFiles(pack, selectedEntries, this.paneSwitcher.currentIndex);
      }
   }
   
   /**
    * Opens the single selected entry of the current pane; does nothing without a selection.
    */
   public void openFile() {
      if (this.panes[this.paneSwitcher.currentIndex].getSelectedEntry() != null) {
         this.fileManager.openFile(this.panes[this.paneSwitcher.currentIndex].getSelectedEntry(), this.paneSwitcher.currentIndex);
      }
   }
   
   /**
    * With nameOnly true only the file name is set and the editor is not shown. The menu gets the
    * document only on first open, and is refreshed when its mode differs from settings.fullScreen.
    */
   public void showTextEditor(final StringBuffer text, final String fileName, final boolean nameOnly) throws TextException {
      this.getTextDocument().fileName = fileName;
      if (!nameOnly) {
         this.getTextDocument().load(text);
         // The menu gets the document only when the editor was closed; an open editor just reloads
         // its text.
         if (!this.editorOpen) {
            this.getEditorMenu().setDocument(this.getTextDocument());
            if (this.getEditorMenu().getMode() != this.fileManager.settings.fullScreen) {
               this.getEditorMenu().refresh();
            }
         }
         this.editorOpen = true;
         Display.getDisplay(this).setCurrent(this.getEditorMenu());
         pause(10L);
         System.gc();
      }
   }
   
   /**
    * Sleeps the calling thread and ignores interruption; used for the splash, startup and nag
    * screen delays.
    */
   private void pause(final long millis) {
      try {
         Thread.sleep(millis);
      }
      catch (final InterruptedException ex) {}
   }
   
   /**
    * Clears editorOpen so menus, progress and dialogs target the main menu again, and drops the
    * document and editor menu so the next open rebuilds them.
    */
   public void closeTextEditor() {
      this.editorOpen = false;
      Display.getDisplay(this).setCurrent(this.getMainMenu());
      this.textDocument = null;
      this.editorMenu = null;
   }
   
   /**
    * Fills the connection form from a row of the profile submenu and keeps that profile in
    * currentProfile for the form's commands.
    */
   private void loadProfile(final int row) {
      // index 0 is the "new connection" entry, the rest are stored profiles
      if (row == 0) {
         (this.currentProfile = new ConnectionProfile()).passiveMode = this.fileManager.settings.passiveMode;
         this.currentProfile.ftpMode = SaveData.defaultFtpMode;
      }
      else {
         // Later rows are stored profiles offset by one: with three saved, row 2 loads
         // getEntry(1).
         this.currentProfile = this.fileManager.settings.getEntry(row - 1);
      }
      this.getNameField().setString(this.currentProfile.name);
      this.getServerField().setString(this.currentProfile.host);
      this.getUserField().setString(this.currentProfile.user);
      this.getPasswordField().setString(this.currentProfile.password);
      this.getPortField().setString(String.valueOf(this.currentProfile.port));
      this.getSameOutputChoice().setSelectedIndex(0, this.currentProfile.sameOutput);
      this.getNameField().setString(this.currentProfile.name);
      this.getSecurityChoice().setSelectedIndex(0, this.currentProfile.passiveMode);
      this.getSecurityChoice().setSelectedIndex(1, this.currentProfile.ftpsMode);
      // ftpsMode is synced with the loaded tick so itemStateChanged compares against this state.
      this.ftpsMode = this.currentProfile.ftpsMode;
      this.getSecurityChoice().setSelectedIndex(2, this.currentProfile.ftpsChannelEncrypted);
      this.getSecurityChoice().setSelectedIndex(3, this.currentProfile.lastResort);
      // On an exclusive choice, selecting a row clears the others, so the profile's ftpMode ends
      // up the only selected row.
      this.getConnectionModeChoice().setSelectedIndex(this.currentProfile.ftpMode, true);
   }
   
   /**
    * Copies the form into the loaded profile, stores it through saveSite with false and rebuilds
    * the submenu so a new or renamed entry shows.
    */
   private void saveProfile() {
      this.copyFieldsToProfile();
      if (this.currentProfile != null) {
         this.fileManager.saveSite(this.currentProfile, false);
      }
      this.refreshProfileMenu();
   }
   
   /**
    * Hands the loaded profile, without the form's edits, to saveSite with true and rebuilds the
    * profile list.
    */
   private void connectProfile() {
      if (this.currentProfile != null) {
         this.fileManager.saveSite(this.currentProfile, true);
      }
      this.refreshProfileMenu();
   }
   
   /**
    * A fixed first row for a new connection followed by each saved name, so the length is
    * entryCount + 1: three entries give four rows, entry 0 at row 1.
    */
   private String[] buildProfileNames() {
      final SaveData settings = this.fileManager.settings;
      final String[] names = new String[settings.entryCount + 1];
      names[0] = "Yangitdan ulanish";
      for (int i = 1; i <= settings.entryCount; ++i) {
         names[i] = settings.getEntry(i - 1).name;
      }
      return names;
   }
   
   /**
    * The id changes with every rebuilt MenuItem, so profileMenuId is updated here; the mainMenu
    * field is used directly, so getMainMenu must have run first.
    */
   private void refreshProfileMenu() {
      final String[] names = this.buildProfileNames();
      final MenuItem child = new MenuItem(names, this.mainMenu, this);
      this.toolsMenu.addChild(child, 1);
      this.profileMenuId = child.itemId;
   }
   
   /**
    * Copies the current settings into the settings form controls, with the cache size written as a
    * decimal string.
    */
   private void fillSettingsFields() {
      final SaveData settings = this.fileManager.settings;
      this.getSettingsOptions().setSelectedIndex(0, settings.showGrid);
      this.getSettingsOptions().setSelectedIndex(1, settings.showHidden);
      this.getSettingsOptions().setSelectedIndex(2, settings.passiveMode);
      this.getSharedPasswordField().setString(settings.anonymousPassword);
      this.getCacheSizeField().setString(String.valueOf(settings.cacheSize));
      this.getFtpModeChoice().setSelectedIndex(SaveData.defaultFtpMode, true);
   }
   
   /**
    * Appends each encoding the controller offers and selects the one equal to settings.encoding,
    * or row 0 when none matches.
    */
   private void fillEncodingChoices() {
      final String[] encodingOptions = this.fileManager.getEncodingOptions();
      final SaveData settings = this.fileManager.settings;
      int selectedIndex = 0;
      for (int i = 0; i <= encodingOptions.length - 1; ++i) {
         final int index = this.getEncodingChoice().append(encodingOptions[i], null);
         if (encodingOptions[i].equals(settings.encoding)) {
            selectedIndex = index;
         }
      }
      this.getEncodingChoice().setSelectedIndex(selectedIndex, true);
      this.getAlbumModeChoice().setSelectedIndex(0, settings.editorGrid);
      // Shown in whole kilobytes, truncated: a maxFileSize of 150000 shows 146.
      this.getMaxSizeField().setString(String.valueOf(this.fileManager.settings.maxFileSize / 1024));
   }
   
   public void pauseApp() {
   }
   
   /**
    * notifyDestroyed does not call destroyApp, so the controller is not closed on this path.
    */
   public void dispose() {
      this.notifyDestroyed();
   }
   
   /**
    * Shutdown by the platform closes the controller.
    */
   public void destroyApp(final boolean unconditional) {
      this.fileManager.close();
   }
   
   /**
    * Replaces the entries and label of the pane in a slot; clearPane passes nulls to empty it.
    */
   public void refreshFileSystem(final int slot, final FileEntry[] entries, final String label) {
      this.panes[slot].setEntries(entries, label);
   }
   
   /**
    * Maps the calling pane to a slot, 0 for panes[0] and 1 for any other, and asks the controller
    * to enter the named directory.
    */
   public void changeDir(final String name, final FileListScreen fileListScreen) {
      if (fileListScreen == this.panes[0]) {
         this.fileManager.changeDirAsync(0, name, false);
      }
      else {
         this.fileManager.changeDirAsync(1, name, false);
      }
   }
   
   /**
    * Same pane-to-slot mapping, asking the controller to go to the parent directory.
    */
   public void cdParentDir(final FileListScreen fileListScreen) {
      if (fileListScreen == this.panes[0]) {
         this.fileManager.goUp(0);
      }
      else {
         this.fileManager.goUp(1);
      }
   }
   
   /**
    * Deletes every selected entry of the current pane through the controller; a null or empty
    * selection does nothing.
    */
   public final void deleteSelected() {
      final FileEntry[] selectedEntries = this.panes[this.paneSwitcher.currentIndex].getSelectedEntries();
      if (selectedEntries != null && selectedEntries.length != 0) {
         this.fileManager.deleteSelected(selectedEntries, this.paneSwitcher.currentIndex);
      }
   }
   
   /**
    * errorIsFatal is remembered for the alert's OK handler in commandAction.
    */
   public void showError(final String string, final boolean errorIsFatal) {
      this.errorIsFatal = errorIsFatal;
      this.getErrorAlert().setString(string);
      Display.getDisplay(this).setCurrent(this.getErrorAlert());
   }
   
   public void showError(final String s) {
      this.showError(s, false);
   }
   
   /**
    * One info form serves plain messages, the about text and read-only file details; title and
    * text are replaced on each call.
    */
   public void showInfo(final String title, final String text) {
      this.getInfoForm().setTitle(title);
      this.getInfoText().setText(text);
      Display.getDisplay(this).setCurrent(this.getInfoForm());
   }
   
   /**
    * Returns the shared progress helper after setting whether it may be cancelled.
    */
   public ProgressHelper getProgressView(final boolean allowCancel) {
      final ProgressHelper currentProgressView = this.getCurrentProgressView();
      currentProgressView.setAllowCancel(allowCancel);
      return currentProgressView;
   }
   
   // formats a byte count with a unit, keeping at most the given digits after the decimal point
   private String formatSize(long size, final int digits) {
      String unit = null;
      double value = size;
      // Thresholds use multiples of 1000 times 1024: 1048576 bytes passes 1024000, divides to
      // 1.024 and prints as 1.02 Mb.
      if (size >= 1024000000L) {
         unit = " Gb";
         value = size / 1.024E9;
      }
      else if (size >= 1024000L) {
         unit = " Mb";
         value = size / 1024000.0;
      }
      else if (size >= 1024L) {
         unit = " Kb";
         value = size / 1024.0;
      }
      else {
         // Sizes under 1024 keep the exact integer with no fraction, so 512 becomes 512 Bayt.
         unit = " Bayt";
      }
      String number;
      // The reference comparison matches because unit holds the same literal assigned above.
      if (unit != " Bayt") {
         number = String.valueOf(value);
         final int index;
         // Truncates rather than rounds, cutting right after the given digits when the string
         // holds more.
         if ((index = number.indexOf('.')) != -1 && index + digits + 1 < number.length()) {
            // With 2000 bytes and two digits, 1.953125 is cut to 1.95 Kb; 1536 gives 1.5, already
            // short enough, and stays 1.5 Kb.
            number = number.substring(0, index + digits + 1);
         }
      }
      else {
         number = String.valueOf(size);
      }
      return number.concat(unit);
   }
   
   public void clearPane(final int slot) {
      // A closed slot's pane shows nothing open; slot -1, the editor, has no pane.
      if (slot != -1) {
         this.refreshFileSystem(slot, null, null);
      }
   }
   
   /**
    * Shows details of the selected entry of the current pane; returns at once without a selection.
    */
   public void showProperties() {
      if (this.panes[this.paneSwitcher.currentIndex].getSelectedEntry() == null) {
         return;
      }
      // The selection is looked up again through the controller, and that result is what the
      // attribute form edits.
      final FileEntry entry = this.fileManager.findEntry(this.panes[this.paneSwitcher.currentIndex].getSelectedEntry(), this.paneSwitcher.currentIndex);
      final long freeSpace = this.fileManager.getFreeSpace(this.paneSwitcher.currentIndex);
      this.propertiesFile = entry;
      final StringBuffer append = new StringBuffer().append("Ismi: ").append(entry.name).append("\nTuri: ");
      if (entry.isDirectory()) {
         append.append("Papka");
      }
      else {
         append.append("Fayl");
      }
      append.append("\nKun: ").append(entry.date).append("\nRazmer: ").append(this.formatSize(entry.size, 2));
      // A free space of -1 leaves the line out.
      if (freeSpace != -1L) {
         append.append("\nKirish mumkin: ").append(this.formatSize(freeSpace, 2));
      }
      // Entries with attribute 5 get a read-only info screen listing owner, group and permissions
      // when non-empty; other entries get the editable attribute form.
      if (entry.hasAttribute((byte)5)) {
         if (entry.owner.length() != 0) {
            append.append("\nHakker: ").append(entry.owner);
         }
         if (entry.group.length() != 0) {
            append.append("\nGruhi: ").append(entry.group);
         }
         if (entry.permissions.length() != 0) {
            append.append("\nVakolat: ").append(entry.permissions);
         }
         this.showInfo("Fayl haqida", append.toString());
      }
      else {
         // Attribute rows 0 to 2 start from the entry's attributes 0 to 2.
         this.getFileInfoText().setText(append.toString());
         this.getFileAttributes().setSelectedIndex(2, entry.hasAttribute((byte)2));
         this.getFileAttributes().setSelectedIndex(1, entry.hasAttribute((byte)1));
         this.getFileAttributes().setSelectedIndex(0, entry.hasAttribute((byte)0));
         Display.getDisplay(this).setCurrent(this.getFileInfoForm());
      }
   }
   
   /**
    * Marks the about text as showing so its OK calls closeAbout and startApp does not cover it.
    */
   public void showAbout(final String text) {
      this.aboutVisible = true;
      this.showInfo("Dastur haqida", text);
   }
   
   /**
    * Runs the controller's registration check once the about text is dismissed.
    */
   private void closeAbout() {
      this.aboutVisible = false;
      this.fileManager.registerIfNeeded();
   }
   
   /**
    * Shows an info screen without OK for n milliseconds by sleeping the calling thread, then
    * restores OK and returns to the editor or main menu.
    */
   public void showNagScreen(final String infoValue, final long n) {
      this.getInfoForm().removeCommand(this.getOkCommand());
      this.showInfo("Registratsiyalanmagan", infoValue);
      pause(n);
      this.getInfoForm().addCommand(this.getOkCommand());
      this.showCurrentScreen();
   }
   
   /**
    * Does nothing without a selection; otherwise passes the flag and all selected entries to
    * encryptFiles.
    */
   private void encryptSelectedFiles(final boolean encrypt) {
      final FileEntry[] selectedEntries = this.panes[this.paneSwitcher.currentIndex].getSelectedEntries();
      if (selectedEntries != null && selectedEntries.length != 0) {
         this.fileManager.encryptFiles(encrypt, selectedEntries, this.paneSwitcher.currentIndex);
      }
   }
   
   /**
    * Asks for a password and blocks until answered. passwords[0] receives the entry; when askTwice
    * is true a confirm field is added and passwords[1] receives it, so the caller must pass an
    * array of length 2 in that case. Returns true when the user pressed Back.
    */
   public boolean getPassword(final String title, final String[] passwords, final boolean askTwice) {
      this.getPasswordForm().setTitle(title);
      this.getPasswordEntryField().setString("");
      TextField confirmField = null;
      if (askTwice) {
         // The confirm field is appended only for this call; the form is dropped afterwards, so
         // the next prompt starts with one field.
         confirmField = new TextField("Parolni tasdiqlang", "", 120, TextField.PASSWORD);
         this.getPasswordForm().append(confirmField);
      }
      Display.getDisplay(this).setCurrent(this.getPasswordForm());
      System.gc();
      // Blocks until OK or Back calls notifyInput; the previous screen is restored before the
      // values are read.
      this.waitForInput();
      this.showCurrentScreen();
      passwords[0] = this.getPasswordEntryField().getString();
      if (askTwice) {
         passwords[1] = confirmField.getString();
      }
      this.passwordEntryField = null;
      this.passwordForm = null;
      return this.cancelled;
   }
   
   /**
    * Blocks until OK or Back on the confirm alert and returns true for OK.
    */
   public boolean confirm(final String string) {
      this.getConfirmAlert().setString(string);
      Display.getDisplay(this).setCurrent(this.getConfirmAlert());
      this.waitForInput();
      this.showCurrentScreen();
      return this.confirmed;
   }
   
   /**
    * Shows the shared text box, blocks until OK or Back, and returns the entered text, or null
    * when cancelled. Passing true restricts input to numbers; false capitalises each sentence.
    */
   public String getInputText(final String title, final String text, final boolean numeric) {
      this.getInputTextBox().setString("");
      final int constraints = numeric ? TextField.NUMERIC : TextField.INITIAL_CAPS_SENTENCE;
      // A box whose constraints differ is rebuilt and then given the numeric or
      // sentence-capitalised constraint.
      if (this.getInputTextBox().getConstraints() != constraints) {
         this.inputTextBox = null;
         this.getInputTextBox().setConstraints(constraints);
      }
      this.getInputTextBox().setTitle(title);
      // The granted maximum is stored in maxSize, which the editor menu uses to shorten selections
      // sent for editing.
      this.maxSize = this.getInputTextBox().setMaxSize(2500);
      this.getInputTextBox().setString(text);
      Display.getDisplay(this).setCurrent(this.getInputTextBox());
      System.gc();
      this.waitForInput();
      this.showCurrentScreen();
      String string;
      if (this.cancelled) {
         string = null;
      }
      else {
         string = this.getInputTextBox().getString();
      }
      // The box is dropped after each call, so the next call starts from a new one.
      this.inputTextBox = null;
      return string;
   }
   
   // blocks the calling thread until a command handler calls notifyInput()
   private void waitForInput() {
      // The wait is on the calling thread's own Thread object, which notifyInput locks as well.
      try {
         this.waitingThread = Thread.currentThread();
         synchronized (this.waitingThread) {
            this.waitingThread.wait();
         }
         this.waitingThread = null;
      }
      catch (final InterruptedException ex) {}
   }
   
   /**
    * Wakes the thread parked in waitForInput; called from commandAction on the thread that
    * delivers commands.
    */
   private void notifyInput() {
      synchronized (this.waitingThread) {
         this.waitingThread.notify();
      }
   }
   
   /**
    * Returns to the editor menu while editorOpen is true, otherwise to the main menu.
    */
   private void showCurrentScreen() {
      if (this.editorOpen) {
         Display.getDisplay(this).setCurrent(this.getEditorMenu());
      }
      else {
         Display.getDisplay(this).setCurrent(this.getMainMenu());
      }
   }
   
   /**
    * Asks the controller to close the editor, passing the editor menu's current mode.
    */
   public void disposeTextEditor() {
      this.fileManager.closeEditor(this.getEditorMenu().getMode());
   }
   
   /**
    * Repeats the last search through the controller in the given direction.
    */
   public void findNextPrevious(final boolean forward) {
      this.fileManager.startSearch(true, forward);
   }
   
   /**
    * Runs the search on the current document; again and forward are passed through unchanged.
    */
   public void findText(final String query, final boolean again, final boolean forward) {
      this.getTextDocument().find(query, again, forward);
   }
}
