package com.obdelio.runservlet.control;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Defines the Web application deployment descriptor 
 * (the {@code WEB-INF/web.xml} file).
 */
public class WebAppDescriptor {
    protected File file;
    protected String encoding;
    protected String text;
    protected String authenticationScheme;
    protected String[] roles;
    
    public WebAppDescriptor() {
    }
    
    /**
     * Loads Web application deployment descriptor. 
     * 
     * @param file its source
     * @param encoding its encoding 
     * 
     * @exception IOException on loading error.
     */
    public void load(File file, String encoding)
        throws IOException {
        
        this.text = FileUtil.loadString(file, encoding);
        // Comments are removed before any search, so commented-out auth-method or role-name
        // elements are ignored. getText also returns this stripped text.
        this.text = EditText.deleteText(this.text, "<!--", "-->"); 
        // Fields are assigned step by step. If canonicalization fails, the new text stays paired
        // with the previously loaded file and encoding.
        this.file = FileHelper.getCanonicalFile(file);
        this.encoding = encoding;
        
        // A null position means only the first auth-method is used. Its content is trimmed, then
        // unescaped, and a blank value becomes null.
        this.authenticationScheme = EditText.findText(
            this.text, "<auth-method>", "</auth-method>", null);
        if (this.authenticationScheme != null) {
            this.authenticationScheme = XMLText.unescapeXML(
                this.authenticationScheme.trim());
            if (this.authenticationScheme.length() == 0) {
                this.authenticationScheme = null;
            }
        }
        
        HashSet<String> roles = new HashSet<String>();
        
        // pos carries the search position between calls to findText. The loop ends once findText
        // returns null.
        int[] pos = new int[1];
        for (;;) {
            String role = EditText.findText(
                this.text, "<role-name>", "</role-name>", pos);
            if (role == null) {
                break;
            }
            
            role = XMLText.unescapeXML(role.trim());
            // "*" is the servlet wildcard meaning any role, so it is not a declared role. The set
            // drops roles declared more than once.
            if (role.length() > 0 && !"*".equals(role)) {
                roles.add(role);
            }
        }
        
        this.roles = new String[roles.size()];
        roles.toArray(this.roles);
        if (this.roles.length > 1) {
            Arrays.sort(this.roles);
        }
    }
    
    /**
     * Returns the file used for last {@linkplain #load load} of this 
     * Web application descriptor.
     */
    public File getFile() {
        return file;
    }
    
    /**
     * Returns the encoding used for last {@linkplain #load load} of this 
     * Web application descriptor.
     */
    public String getEncoding() {
        return encoding;
    }
    
    /**
     * Returns the Web application descriptor as a string. 
     */
    public String getText() {
        return text;
    }
    
    /**
     * Returns the Web application authentication scheme. 
     * 
     * @return the contents of the {@code auth-method} element, or 
     * {@code null}.
     */
    public String getAuthenticationScheme() {
        return authenticationScheme;
    }
    
    /**
     * Convenient method returning whether the authentication scheme is 
     * either {@code "BASIC"} or {@code "DIGEST"}.
     */
    public boolean hasSupportedAuthenticationScheme() {
        // Case-sensitive, so "basic" does not count.
        return
            "BASIC".equals(authenticationScheme) ||
            "DIGEST".equals(authenticationScheme);
    }
    
    /**
     * Returns alphabetically sorted set of roles declared in the 
     * Web application deployment descriptor with wildcard {@code "*"} 
     * removed.
     */
    public String[] getRoles() {
        return roles;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("WebAppDescriptor[");
        buf.append("file=");
        buf.append(file);
        
        if (authenticationScheme != null) {
            buf.append(",authenticationScheme=");
            buf.append(authenticationScheme);
        }
        
        if (roles != null && roles.length > 0) {
            buf.append(",roles=");
            buf.append(StringUtil.join('+', roles));
        }
            
        buf.append(']');
        return buf.toString();
    }
}
