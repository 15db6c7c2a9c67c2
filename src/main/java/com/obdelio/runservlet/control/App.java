/*
 * Runs a control application that starts, stops or configures a server, either from a Swing window
 * or from the console. run() reads the -c flag, locates the server directory, then either shows
 * the window or executes one command and exits with that command's status. The launch and
 * configure Command objects come from overridable factories. The setters setServerStarted,
 * setServerConfigured and setConfiguration refresh the buttons and the native-service hint when a
 * frame exists. Status, warning and error messages go to a shared log and then to dialogs when a
 * frame exists, or to the console otherwise.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ShowLog;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

public class App
      implements ActionListener, ShowStatus.StatusWindow
{
   public static void main(String[] args)
   {
      new App().run(args);
   }

   public App()
   {
      // Registers this instance as the ShowStatus target; field initializers, including the
      // product and both commands, have already run by this point.
      ShowStatus.setStatusWindow(this);
   }

   protected void run(String[] args)
   {
      // -c selects console mode: no frame is built, so every report goes through ConsoleDialog
      // instead of a dialog.
      boolean normalMode = true;
      int i = 0;

      // Consumes leading options only; the first argument not starting with '-' stops the loop,
      // and i then indexes the command. Any other option prints usage and exits with status 1.
      // Example: {"-c", "stop"} leaves normalMode false and i at 1.
      while (i < args.length) {
         String arg = args[i];

         if ("-c".equals(arg)) {
            normalMode = false;
            ++i;
         } else if (arg.startsWith("-")) {
            usage(null); // and exit.
         } else {
            break; // while
         }
      }

      // Here, arg[i] is a command.

      // 1) Init serverDir.

      initServerDir();

      // 2) Create the main panel.

      if (normalMode) {
         createPanel();
      }

      // 3) Show "Initializing application..." message.

      showStatus(Msg.msg("initializingApp"), false);

      // 4) Now run the command. This command must be "start", "stop" or
      //    "configure".

      String command = null;

      // With no command left, window mode hands control to the event thread and returns, while
      // console mode asks the user to pick one; cancelling the pick exits with status 2.
      if (i == args.length) {
         if (normalMode) {
            showPanel();
            // And we're done.
            return;
         } else {
            command = ConsoleDialog.pick(Msg.msg("pickCommand"), null,
                                         Msg.msg("stop"), "stop", 
                                         Msg.msg("configure"), "configure",
                                         Msg.msg("start"), "start");
            if (command == null) {
               System.exit(2);
            }
         }
      } else {
         command = args[i];
      }

      // 4.1) Call init().

      init();

      // 4.2) Decode the command.

      String[] commandArgs = new String[args.length - i];
      // commandArgs holds the command and everything after it, e.g. {"configure", "a"} for args
      // {"-c", "configure", "a"}; start and stop replace it below with the bare command.
      System.arraycopy(args, i, commandArgs, 0, commandArgs.length);

      Command cmd = null;

      if ("start".equals(command)) {
         cmd = launch;
         commandArgs = new String[] { command };

         // Compares identity with the Boolean constants, which holds because the setters only
         // store Boolean.TRUE or Boolean.FALSE; an unknown (null) state fails these checks, so
         // start needs a server known to be stopped and configured.
         if (serverStarted != Boolean.FALSE) {
            reportFatalError(Msg.msg("serverAlreadyStarted"));
         }
         if (serverConfigured != Boolean.TRUE) {
            reportFatalError(Msg.msg("serverNotConfigured"));
         }
      } else if ("stop".equals(command)) {
         cmd = launch;
         commandArgs = new String[] { command };

         if (serverStarted != Boolean.TRUE) {
            reportFatalError(Msg.msg("serverAlreadyStopped"));
         }
      } else if ("configure".equals(command)) {
         cmd = configure;

         if (serverStarted != Boolean.FALSE) {
            reportFatalError(Msg.msg("stopServerFirst"));
         } 
      } else {
         // An unknown command prints usage and exits, so cmd is set whenever exec is reached.
         usage(null); // and exit.
      }

      // 4.3) Call cmd.exec().

      boolean success = cmd.exec(commandArgs);

      // 5) Call finish().
      finish();

      // 6) Say "bye bye"

      System.exit(success ? 0 : 2);
   }

   /**
    * Falls back to the generic usage text when message is null, and exits with status 1, distinct
    * from the status 2 used for fatal errors.
    */
   private void usage(String message)
   {
      if (message == null) {
         message = Msg.msg("usage");
      }

      reportError(message);
      System.exit(1);
   }

   private void reportFatalError(String message)
   {
      reportError(message);

      System.exit(2);
   }

   /**
    * Resolves the per-user preferences directory from the product's names and creates it if
    * absent, then initializes configure before launch; finish() releases them in reverse order.
    * Reached once per run, from run() in console mode or from initPanel() in window mode.
    */
   private void init()
   {
      preferencesDir = 
         SystemUtil.userPreferencesDir(product.getVendorShortName(),
                                       product.getProductShortName(),
                                       product.getProductNickName());

      if (!preferencesDir.exists()) {
         preferencesDir.mkdirs();
      }

      configure.init();
      launch.init();
   }

   private void finish()
   {
      launch.finish();

      configure.finish();
   }

   /**
    * Must run before any Swing component is created so the look and feel applies to all of them.
    * If the preferred look and feel cannot be set, the system one is tried and a second failure is
    * ignored, leaving Swing's default.
    */
   private static void initGUI()
   {
      // Smoother text.
      if (!SystemUtil.IS_MAC_OS) {
         System.setProperty("swing.aatext", "true");
      }

      // On generic UNIX, use the CrossPlatform look&feel; elsewhere, use the
      // system look&feel.
      String lookAndFeelClassName;
      if (SystemUtil.IS_GENERIC_UNIX) {
         lookAndFeelClassName = UIManager.getCrossPlatformLookAndFeelClassName();
      } else {
         lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
      }

      boolean set = false;
      try {
         UIManager.setLookAndFeel(lookAndFeelClassName);
         set = true;
      } catch (Exception e) {
         System.err.println("*** Error *** cannot set Look&Feel to '" + 
                            lookAndFeelClassName + "': " +
                            ThrowableUtil.reason(e));
      }
      if (!set) {
         // Fallback to the system look&feel.
         lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
         try {
            UIManager.setLookAndFeel(lookAndFeelClassName);
         } catch (Exception e2) {
            // Ignore it.
         }
      }

      if (!lookAndFeelClassName.equals(UIManager.getSystemLookAndFeelClassName())) {
         // Load the look&feel resources using the class loader of this
         // application.
         UIManager.getLookAndFeelDefaults().put("ClassLoader", App.class.getClassLoader());
      }
   }

   /**
    * Looks for a JavaHelp set at the classpath root; when it is absent or fails to load, no help
    * broker is registered.
    */
   private void initHelp()
   {
      URL url = App.class.getResource("/jhelpset.hs");
      if (url == null) {
         return;
      }

      HelpBroker helpBroker = null;
      try {
         HelpSet helpSet = new HelpSet(null, url);
         helpBroker = helpSet.createHelpBroker();
      } catch (HelpSetException e) {
         // No help available.
      }
      if (helpBroker != null) {
         DialogUtil.setHelpBroker(helpBroker);

         try {
            // Sizes the help window to 800 by 600 pixels; a broker that cannot be resized throws
            // and keeps its own size.
            helpBroker.setSize(new Dimension(800, 600));
         } catch (javax.help.UnsupportedOperationException e) {
            // Ignore it.
         }
      }
   }

   // GUI -----------------------------------------------------------------

   private static void configureButton(JButton button, String tip)
   {
      // Puts the label under the icon and drops border and background, so the buttons render as
      // flat icons on the white panel.
      button.setHorizontalTextPosition(SwingConstants.CENTER);
      button.setVerticalTextPosition(SwingConstants.BOTTOM);
      button.setIconTextGap(5);

      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setToolTipText(DialogUtil.multiLineToHTML(tip));

      button.setEnabled(false); // Is not yet known.
   }

   // ActionListener ------------------------------------------------------

   public void actionPerformed(ActionEvent event)
   {
      // Dispatches on the action command strings set on each button in createPanel; unknown
      // commands are ignored.
      String command = event.getActionCommand();
      if ("stop".equals(command)) {
         stop();
      } else if ("configure".equals(command)) {
         configure();
      } else if ("start".equals(command)) {
         start();
      } else if ("showLog".equals(command)) {
         // Shift-click with button 1 shows the About dialog; a normal click
         // shows the log.
         if (wasShiftClick(event)) {
            about();
         } else {
            showLog();
         }
      } else if ("about".equals(command)) {
         about();
      } else if ("close".equals(command)) {
         close();
      }
   }

   /**
    * True when Shift is held and button 1 is reported, testing both the old and the extended
    * button mask since either bit may be set.
    */
   private static final boolean wasShiftClick(ActionEvent event)
   {
      int modifiers = event.getModifiers();
      return ((modifiers & ActionEvent.SHIFT_MASK) != 0) &&
             ((modifiers & (InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK)) != 0);
   }

   private void stop()
   {
      // Runs the launch command with the same single argument the console path uses; the boolean
      // result is not used here, unlike in run().
      launch.exec(new String[] { "stop" });
   }

   private void configure()
   {
      configure.exec(StringUtil.EMPTY_LIST);
   }

   private void start()
   {
      launch.exec(new String[] { "start" });
   }

   private void showLog()
   {
      // Opens the status log viewer over the frame, the same viewer a popup click on the status
      // field opens.
      ShowLog.showLog(frame, Msg.msg("statusLog"), 1000);
   }

   void about()
   {
      ImageIcon icon = new ImageIcon(product.getProductLogoURL());

      JOptionPane.showMessageDialog(frame,
         Msg.msg("about.message", 
                 product.getProductNameWithVersion(),
                 Integer.toString(product.getFirstCopyrightYear()),
                 Integer.toString(product.getLastCopyrightYear()),
                 product.getVendorName(),
                 product.getProductHomeURI()),
         Msg.msg("about.title", product.getProductName()), 
         JOptionPane.PLAIN_MESSAGE,
         icon);
   }

   void close()
   {
      // Lets both commands finish before exiting with status 0; used by the Close button and the
      // window's close box.
      finish();

      System.exit(0);
   }

   private void showPanel()
   {
      // Shows the window first; the rest of initialization runs once, 250 ms later on the event
      // thread, so the initializing message is painted before init() and the button update run.
      frame.setLocationRelativeTo(null); // On screen center.
      frame.setVisible(true);

      Timer timer = new Timer(250, new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            addPlatformDependentSupport();
            initPanel();
         }
      });
      timer.setRepeats(false); // Will fire only once.
      timer.start();
   }

   private void addPlatformDependentSupport()
   {
      if (SystemUtil.IS_MAC_OS) {
         // On macOS a MacApplicationListener is built with this app; the instance is not kept in a
         // field.
         new MacApplicationListener(this);
      }
   }

   private void initPanel()
   {
      // Window-mode counterpart of the init() call in run(). enableButtons then reflects whatever
      // server state is known, and showStatus(null) clears the message that was shown without a
      // timeout.
      init();

      enableButtons();

      // Clear the status bar.
      showStatus(null);
   }

   private void createPanel()
   {
      // The look and feel is set before any component below is created.
      initGUI();

      frame = new JFrame(product.getProductNameWithVersion());
      frame.setIconImage(ImageResource.get(App.class, "control.png"));
      // close() instead of exiting on frame close.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      // Routes the close box through close() so both commands are finished before the exit.
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            close();
         }
      });

      initHelp();

      JPanel contentPane = (JPanel) frame.getContentPane();
      contentPane.setLayout(new BorderLayout(2, 2));
      contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      JPanel buttonsPanel = new JPanel(new GridBagLayout());
      buttonsPanel.setBackground(Color.WHITE);
      buttonsPanel.setBorder(BorderFactory.createEtchedBorder());
      contentPane.add(buttonsPanel, BorderLayout.CENTER);

      // One constraints object is reused for the top row, only gridx advancing: stop, arrow,
      // configure, arrow, start sit at columns 0 to 4. Mutating it after each add is possible
      // because GridBagLayout copies constraints when a component is added.
      GridBagConstraints c = new GridBagConstraints();

      // stopButton

      String label = Msg.msg("stop");
      ImageIcon icon = 
         new ImageIcon(App.class.getResource("stop.png"));
      stopButton = new JButton(DialogUtil.buttonLabel(label), icon);
      DialogUtil.setMnemonic(stopButton, label);
      configureButton(stopButton, Msg.msg("stopToolTip"));
      stopButton.addActionListener(this);
      stopButton.setActionCommand("stop");

      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets.top = 20;
      c.insets.bottom = 20;
      c.insets.left = 10;
      c.insets.right = 10;
      buttonsPanel.add(stopButton, c);

      // stopToConfigureArrow

      ImageIcon arrowIcon = new ImageIcon(App.class.getResource("right_arrow.png"));
      JLabel arrow = new JLabel(arrowIcon);

      ++c.gridx;
      buttonsPanel.add(arrow, c);

      // configureButton

      label = Msg.msg("configure");

      icon = new ImageIcon(App.class.getResource("not_configured.png"));
      configureButton = new JButton(DialogUtil.buttonLabel(label), icon);
      DialogUtil.setMnemonic(configureButton, label);
      configureButton(configureButton, Msg.msg("notConfiguredToolTip"));
      configureButton.addActionListener(this);
      configureButton.setActionCommand("configure");

      ++c.gridx;
      buttonsPanel.add(configureButton, c);

      // Both configure icons are kept so enableButtons can swap them when the configured state
      // changes.
      notConfiguredIcon = icon;
      configuredIcon = new ImageIcon(App.class.getResource("configured.png"));

      // configureToStartArrow

      arrow = new JLabel(arrowIcon); // right.

      ++c.gridx;
      buttonsPanel.add(arrow, c);

      // startButton

      label = Msg.msg("start");
      icon = new ImageIcon(App.class.getResource("start.png"));
      startButton = new JButton(DialogUtil.buttonLabel(label), icon); 
      DialogUtil.setMnemonic(startButton, label); 
      configureButton(startButton, Msg.msg("startToolTip"));
      startButton.addActionListener(this);
      startButton.setActionCommand("start");

      ++c.gridx;
      buttonsPanel.add(startButton, c);

      JPanel bottomPanel = new JPanel(new GridBagLayout());
      contentPane.add(bottomPanel, BorderLayout.SOUTH);

      JPanel statusPanel = new JPanel(new GridBagLayout());

      // The bottom panel has two rows: the status field and its log button spanning three columns,
      // then help, stretching glue and close, which pushes close to the right edge.
      GridBagConstraints d = new GridBagConstraints();
      d.gridx = 0;
      d.gridy = 0;
      d.gridwidth = 3;
      d.fill = GridBagConstraints.HORIZONTAL;
      d.weightx = 1.0;
      bottomPanel.add(statusPanel, d);

      // helpButton

      icon = new ImageIcon(App.class.getResource("help.png"));
      JButton helpButton = new JButton(icon);
      DialogUtil.setHelpText(helpButton);
      DialogUtil.setHelpButton(helpButton, "mainWindow");

      d.gridwidth = 1;
      ++d.gridy;
      d.fill = GridBagConstraints.NONE;
      d.weightx = 0;
      d.insets.top = 10;
      bottomPanel.add(helpButton, d);

      ++d.gridx;
      d.fill = GridBagConstraints.HORIZONTAL;
      d.weightx = 1.0;
      d.insets.left = 5;
      bottomPanel.add(Box.createGlue(), d);

      // closeButton

      icon = new ImageIcon(App.class.getResource("close.png"));
      JButton closeButton = new JButton(icon);
      DialogUtil.setCloseText(closeButton);
      closeButton.addActionListener(this);
      closeButton.setActionCommand("close");

      ++d.gridx;
      d.fill = GridBagConstraints.NONE;
      d.weightx = 0;
      bottomPanel.add(closeButton, d);

      // statusTool

      GridBagConstraints e = new GridBagConstraints();
      // Once statusTool exists, showStatus updates this field instead of printing to standard
      // output.
      statusTool = new StatusTool();

      e.gridx = 0;
      e.gridy = 0;
      e.fill = GridBagConstraints.HORIZONTAL;
      e.weightx = 1.0;
      statusPanel.add(statusTool, e);
      
      // showLogButton

      icon = new ImageIcon(App.class.getResource("show_log.png"));
      JButton showLogButton = new JButton(icon);
      DialogUtil.setIconic(showLogButton);
      showLogButton.setToolTipText(Msg.msg("showLogToolTip"));
      showLogButton.addActionListener(this);
      showLogButton.setActionCommand("showLog");

      ++e.gridx;
      e.fill = GridBagConstraints.NONE;
      e.weightx = 0;
      e.insets.left = 2;
      statusPanel.add(showLogButton, e);

      frame.pack();
   }

   /**
    * Maps the tri-state flags to button states. Example: started TRUE enables only stop; started
    * FALSE with configured TRUE enables configure and start; a null started disables all three.
    * The configure icon and tooltip follow the configured flag alone.
    */
   private void enableButtons()
   {
      boolean canStop = (serverStarted == Boolean.TRUE);
      boolean canConfigure = (serverStarted == Boolean.FALSE);
      boolean configured = (serverConfigured == Boolean.TRUE);
      boolean canStart = (serverStarted == Boolean.FALSE && configured);

      startButton.setEnabled(canStart);

      configureButton.setEnabled(canConfigure);
      configureButton.setIcon(configured ? configuredIcon : notConfiguredIcon);
      String tip = configured ? 
         (Msg.msg("configuredToolTip") + "\n\n(" + 
          Msg.msg("serverMustBeStopped") + ")") :
         Msg.msg("notConfiguredToolTip");
      configureButton.setToolTipText(DialogUtil.multiLineToHTML(tip));

      stopButton.setEnabled(canStop);
   }

   /**
    * Messages shown through this overload are cleared after the timeout.
    */
   public void showStatus(String message)
   {
      showStatus(message, true);
   }

   public void showStatus(String message, boolean clearMessageAfterTimeout)
   {
      // Before the panel exists, and throughout console mode, non-empty messages are printed to
      // standard output and not logged.
      if (statusTool == null) {
         // The panel has not been created yet.
         if (message != null && message.length() > 0) {
            System.out.println(message);
         }
         return;
      }

      // Cancels any pending clear so an older timer cannot erase this newer message.
      if (statusTimeout != null) {
         statusTimeout.stop();
         statusTimeout = null;
      }

      statusTool.showStatus((message != null) ? message : "");

      // A null or empty message blanks the field without logging; others are logged and, when
      // requested, cleared after 10000 ms.
      if (message != null && message.length() > 0) {
         statusLog.info(message);

         if (clearMessageAfterTimeout) {
            statusTimeout = new Timer(10000, new ActionListener() {
                  public void actionPerformed(ActionEvent event) {
                     statusTool.showStatus("");
                  }
               });
            statusTimeout.setRepeats(false); // Will fire only once.
            statusTimeout.start();
         }
      }
   }

   /**
    * Read-only 40-column status field in a smaller font; a popup-trigger click on it opens the
    * status log.
    */
   private class StatusTool extends JTextField
                            implements MouseListener
   {
      public StatusTool()
      {
         super(40);

         Font f = getFont();
         // Shrinks the font by two points but not below 10: a size of 14 becomes 12, and sizes of
         // 12 and 11 both become 10.
         f = new Font(f.getFamily(), f.getStyle(), Math.max(10, f.getSize()-2));

         Color bg = getBackground();

         setEditable(false);
         setFont(f);
         setBorder(new ThinBorder(bg, false, 0, 0));

         addMouseListener(this);
      }

      public void showStatus(String message)
      {
         setText((message != null) ? message : "");

         // Repaints at once instead of waiting for the event queue, so the text appears even while
         // the event thread is busy running a command; the 1000 by 1000 area covers the whole
         // field.
         paintImmediately(0, 0, 1000, 1000);
      }

      // MouseListener ----------------------------------------------------

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mouseClicked(MouseEvent e)
      {
      }

      /**
       * The popup trigger is checked on both press and release because platforms differ on which
       * of the two events reports it.
       */
      public void mousePressed(MouseEvent e)
      {
         showLog(e);
      }

      public void mouseReleased(MouseEvent e)
      {
         showLog(e);
      }

      private void showLog(MouseEvent e)
      {
         if (e.isPopupTrigger()) {
            ShowLog.showLog(frame, Msg.msg("statusLog"), 1000);
         }
      }
   }

   // ---------------------------------------------------------------------

   private void initServerDir()
   {
      // The server directory is found through FileHelper by looking for control.jar, then
      // ctrlbase.jar; if neither is found, the application exits with status 2.
      serverDir = FileHelper.findServerDir("control.jar");
      if (serverDir == null) {
         serverDir = FileHelper.findServerDir("ctrlbase.jar");
         if (serverDir == null) {
            reportFatalError(Msg.msg("serverDirNotFound"));
         }
      }
   }

   // ---------------------------------------------------------------------

   public Product getProduct()
   {
      return product;
   }

   public File getServerDir()
   {
      return serverDir;
   }

   public File getPreferencesDir()
   {
      return preferencesDir;
   }

   /**
    * Stores a Boolean constant so the identity checks in run() and enableButtons hold; in window
    * mode the buttons are refreshed at once.
    */
   public void setServerStarted(boolean yes)
   {
      serverStarted = yes ? Boolean.TRUE : Boolean.FALSE;

      if (frame != null) {
         enableButtons();
      }
   }

   public Boolean isServerStarted()
   {
      return serverStarted;
   }

   /**
    * Besides refreshing the buttons, this may add the native-service hint, since the configured
    * state is one of its conditions.
    */
   public void setServerConfigured(boolean yes)
   {
      serverConfigured = yes ? Boolean.TRUE : Boolean.FALSE;

      if (frame != null) {
         enableButtons();
         showNativeServiceHint();
      }
   }

   private void showNativeServiceHint()
   {
      // On Windows, when the server is configured as a native service, show a
      // hint at the top of the panel (once).

      if (SystemUtil.IS_WINDOWS &&
          serverConfigured == Boolean.TRUE &&
          configuration != null &&
          configuration.isNativeService &&
          nativeServiceHint == null) {
         // Adding the hint to the NORTH region and packing grows the window to fit; once the field
         // is set, later calls add nothing.
         nativeServiceHint = createNativeServiceHint();
         ((JPanel) frame.getContentPane()).add(nativeServiceHint, BorderLayout.NORTH);
         frame.pack();
      }
   }

   private JPanel createNativeServiceHint()
   {
      JPanel panel = new JPanel(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();

      JLabel icon = new JLabel(new ImageIcon(App.class.getResource("information.png")));
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      panel.add(icon, c);

      String serviceWarning = 
         Msg.msg("nativeServiceRequiresAdminPrivileges", product.getProductName());
      if (FileHelper.getWindowsVersion() >= FileHelper.WINDOWS_VISTA) {
         // Windows Vista and later: mention "Run as administrator".
         serviceWarning += "\n(" + Msg.msg("requiresRunAsAdmin") + ")";
      }

      HintLabel warningMsg = new HintLabel(serviceWarning);
      c.gridx++;
      c.insets.left = 5;
      panel.add(warningMsg, c);

      return panel;
   }

   public Boolean isServerConfigured()
   {
      return serverConfigured;
   }

   /**
    * The configuration and the configured flag can be set in either order, so both setters try to
    * show the hint.
    */
   public void setConfiguration(Configuration conf)
   {
      configuration = conf;

      if (frame != null) {
         showNativeServiceHint();
      }
   }

   public Configuration getConfiguration()
   {
      return configuration;
   }

   public void setWebAppDescriptor(WebAppDescriptor descriptor)
   {
      webAppDescriptor = descriptor;
   }

   public WebAppDescriptor getWebAppDescriptor()
   {
      return webAppDescriptor;
   }

   // StatusWindow --------------------------------------------------------

   public String getLogName()
   {
      return Msg.msg("statusLog");
   }

   public JFrame getDialogParent()
   {
      return frame;
   }

   /**
    * Each report is logged first, then shown in a dialog when a frame exists, or through
    * ConsoleDialog otherwise.
    */
   public void reportError(String message)
   {
      statusLog.error(message);

      if (frame != null) {
         Alert.showError(frame, message);
      } else {
         ConsoleDialog.reportError(message);
      }
   }

   public void reportWarning(String message)
   {
      statusLog.warning(message);

      if (frame != null) {
         Alert.showWarning(frame, message);
      } else {
         ConsoleDialog.reportWarning(message);
      }
   }

   public void reportInfo(String message)
   {
      statusLog.info(message);

      if (frame != null) {
         Alert.showInfo(frame, message);
      } else {
         ConsoleDialog.reportInfo(message);
      }
   }

   // Instance variables --------------------------------------------------

   private Product product = createProduct();

   // createProduct(), createLaunch() and createConfigure() can be overridden
   // to customize the application.
   private Command launch = createLaunch(this);
   /**
    * The factories run during field initialization, before the constructor body, so an override
    * cannot rely on its own subclass's fields being set yet.
    */
   private Command configure = createConfigure(this);

   private File serverDir;

   private File preferencesDir;

   // --- private

   private Boolean serverStarted; // null, false or true
   /**
    * null means not yet known; run() and enableButtons treat null as neither started nor stopped.
    */
   private Boolean serverConfigured; // null, false or true

   private Configuration configuration;
   private WebAppDescriptor webAppDescriptor;

   // Initialized and used in GUI mode only : -------------------------------

   private JFrame frame;

   private JPanel nativeServiceHint; // May stay null.

   private JButton stopButton;
   private ImageIcon notConfiguredIcon;
   private ImageIcon configuredIcon;
   private JButton configureButton; // with icon which show configured/not configured state
   private JButton startButton;

   /**
    * Named through getLogName(), the same name that titles the log viewer; reportError and its
    * siblings also write here in console mode.
    */
   private Log statusLog = Log.getLog(getLogName());
   private StatusTool statusTool;
   /**
    * Pending one-shot timer that clears the status field; null when none is pending.
    */
   private Timer statusTimeout;

   // Overridable methods -------------------------------------------------

   protected Product createProduct()
   {
      // May be redefined by a subclass to return a Product object particular
      // to your application.
      //
      return new SampleProduct();
   }

   protected Command createLaunch(App app)
   {
      // May be redefined by a subclass to return a launch command particular
      // to your application.
      //
      return new Launch(app);
   }

   protected Command createConfigure(App app)
   {
      // May be redefined by a subclass to return a configure command
      // particular to your application.
      //
      return new Configure(app);
   }
}
