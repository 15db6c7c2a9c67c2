/*
 * Configuration step that lets the user choose BASIC or DIGEST authentication, through either a
 * radio-button form or a console prompt, and writes the choice into the web application
 * descriptor. Both paths default an empty scheme to BASIC for a secure server and DIGEST
 * otherwise. The chosen scheme is stored in the shared configuration, and followingStepId()
 * supplies the next step. doIt() puts the XML-escaped scheme between the auth-method tags of the
 * descriptor file, or only returns its description when asked.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

// Ask the user: BASIC or DIGEST.
public class AuthSchemeStep extends ConfigureStep
{
   public AuthSchemeStep(App app, Configuration configuration)
   {
      super(app, ID, configuration);
   }

   public static final String ID = "authScheme";

   // --- from ConfigureStep

   // nextStep() stores the selected scheme and returns the identifier of
   // the following configuration step.

   public Component createForm()
   {
      JPanel form = new JPanel(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.WEST;

      // itemLabel

      JLabel itemLabel = new JLabel(Msg.msg("authenticationScheme"));

      c.gridx = 0;
      c.gridy = 0;
      form.add(itemLabel, c);

      basicAuthToggle = new JRadioButton(Msg.msg("authenticationScheme.BASIC"));

      ++c.gridy;
      c.insets.top = 2;
      form.add(basicAuthToggle, c);

      digestAuthToggle = new JRadioButton(Msg.msg("authenticationScheme.DIGEST"));

      ++c.gridy;
      form.add(digestAuthToggle, c);

      authSchemeGroup = new ButtonGroup();
      authSchemeGroup.add(basicAuthToggle);
      authSchemeGroup.add(digestAuthToggle);

      return form;
   }

   public void fillForm()
   {
      String scheme = configuration.authenticationScheme;

      // An unset scheme gets a default: BASIC when the server is secure, DIGEST otherwise.
      if (scheme.length() == 0) {
         if (configuration.isSecureServer) {
            scheme = "BASIC";
         } else {
            scheme = "DIGEST";
         }
      }

      // Any stored value other than DIGEST selects the BASIC button.
      if ("DIGEST".equals(scheme)) {
         digestAuthToggle.setSelected(true);
      } else {
         basicAuthToggle.setSelected(true);
      }
   }

   public String nextStep()
   {
      // The button group keeps at most one toggle selected, so anything but a selected DIGEST
      // toggle is saved as BASIC.
      if (digestAuthToggle.isSelected()) {
         configuration.authenticationScheme = "DIGEST";
      } else {
         configuration.authenticationScheme = "BASIC";
      }

      return followingStepId();
   }

   public String promptUser()
   {
      String scheme = configuration.authenticationScheme;

      if (scheme.length() == 0) {
         if (configuration.isSecureServer) {
            scheme = "BASIC";
         } else {
            scheme = "DIGEST";
         }
      }

      scheme = 
         ConsoleDialog.pick(Msg.msg("authenticationScheme"), scheme,
                            Msg.msg("authenticationScheme.BASIC"), "BASIC",
                            Msg.msg("authenticationScheme.DIGEST"), "DIGEST");

      // A null pick means the console prompt was cancelled; the configuration is left unchanged
      // and null is returned instead of a step id.
      if (scheme == null) {
         return null;
      }

      configuration.authenticationScheme = scheme;

      return followingStepId();
   }

   public String doIt(boolean describeOnly)
      throws Exception
   {
      String msg = Msg.msg("configuringWebApp", app.getProduct().getProductName());

      // In describe-only mode the message is returned without touching the descriptor file.
      if (describeOnly) {
         return msg;
      }

      WebAppDescriptor descriptor = app.getWebAppDescriptor();
      // XML-escape
      String scheme = XMLText.escapeXML(configuration.authenticationScheme); 

      // Rewrites the descriptor in its own encoding, placing the escaped scheme between the
      // auth-method tags.
      EditText.editTextFile(descriptor.getFile(), 
                            descriptor.getEncoding(), 
                            "<auth-method>", "</auth-method>", 
                            scheme);

      return msg;
   }

   // ---------------------------------------------------------------------

   protected JRadioButton basicAuthToggle;
   protected JRadioButton digestAuthToggle;
   
   // Makes the two toggles mutually exclusive.
   protected ButtonGroup authSchemeGroup;        
}
