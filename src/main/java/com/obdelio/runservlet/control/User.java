package com.obdelio.runservlet.control;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a user allowed to access the Web application. 
 */
public final class User implements Comparable<User> {
    /**
     * Username. 
     */
    public final String username;
    /**
     * Cleartext password. 
     */
    public final String password;
    /**
     * Roles assigned to this user. 
     */
    public final String[] roles;
    
    /**
     * Constructor. 
     */
    public User(String username, String password, String[] roles) {
        // Asserts run only with -ea. fromString and loadAll check the same conditions before
        // constructing.
        assert username != null && username.length() > 0;
        assert password != null && password.length() > 0;
        assert roles != null && roles.length > 0;
        
        this.username = username;
        this.password = password;
        // The roles array is stored as given, so later changes to it show through this user.
        this.roles = roles;
    }
    
    /**
     * Hashing, equality and ordering use only the username. Two users differing only in password
     * or roles are equal, and collections keep one per username.
     */
    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof User))) {
            return false;
        }

        return username.equals(((User) obj).username);
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(User user) {
        return username.compareTo(user.username);
    }
    
    @Override
    public String toString() {
        // Produces the "username:password,role..." form that fromString parses, with the password
        // in clear text. Example: "john:secret,user".
        StringBuilder buf = new StringBuilder();
        
        buf.append(username);
        buf.append(':');
        buf.append(password);
        
        for (String role : roles) {
            buf.append(',');
            buf.append(role);
        }
        
        return buf.toString();
    }
    
    /**
     * Produces a {@code User} from its string representation. 
     * Ensures that produced {@code User} is valid.
     * 
     * @param s a string representation of the user
     * 
     * @return a user, or {@code null} if the string representation is 
     * invalid.
     */
    public static User fromString(String s) {
        User user = null;
        
        // Only the first colon splits, so a username cannot contain ':' but a password can. colon
        // > 0 requires text before it, and the second test requires text after it.
        int colon = s.indexOf(':');
        if (colon > 0 && colon < s.length()-1) {
            String username = s.substring(0, colon).trim();
            
            String password = null;
            String[] roles = null;
            
            String[] strings = StringUtil.split(s.substring(colon+1), ',');
            // At least a password and one role are required, so "john:secret" gives null. A blank
            // role anywhere, as in "john:secret,,user", rejects the whole string.
            if (strings.length >= 2) {
                password = strings[0].trim();
                
                roles = StringList.removeAt(strings, 0);
                for (String role : roles) {
                    if (role.trim().length() == 0) {
                        roles = null;
                        break;
                    }
                }
            }
            
            if (username.length() > 0 && password != null && 
                password.length() > 0 && roles != null && 
                roles.length > 0) {
                
                user = new User(username, password, roles);
            }
        }
        
        return user;
    }
    
    /**
     * Loads users from their definition file. 
     * 
     * @param file a valid Java .properties file
     * 
     * @return a non-{@code null} array of users (only users having valid
     * information are considered). The returned array is sorted by 
     * username.
     * 
     * @exception IOException on loading error.
     */
    public static User[] loadAll(File file)
        throws IOException {
        
        // Applies the same validity rules as fromString to each key=value entry. Invalid entries
        // are skipped without error.
        Properties props = PropsHelper.load(file);
        HashMap<String, User> map = new HashMap<String, User>();
        
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String username = ((String) entry.getKey()).trim();
            
            String password = null;
            String[] roles = null;
            
            String[] strings = StringUtil.split(
                (String) entry.getValue(), ',');
            if (strings.length >= 2) {
                password = strings[0].trim();
                
                roles = StringList.removeAt(strings, 0);
                for (String role : roles) {
                    if (role.trim().length() == 0) {
                        roles = null;
                        break;
                    }
                }
            }
            
            if (username.length() > 0 && password != null && 
                password.length() > 0 && roles != null && 
                roles.length > 0) {
                
                // Keys that trim to the same username collapse to one user, namely the last one
                // visited in the hash table's iteration order.
                map.put(username, new User(username, password, roles));
            }
        }
        
        User[] users = new User[map.size()];
        map.values().toArray(users);
        // Sorting uses compareTo, that is, username order.
        if (users.length > 1) {
            Arrays.sort(users);
        }
        
        return users;
    }
    
    /**
     * Saves users to their definition file. 
     * 
     * @param users the list of users
     * @param file where to save the list of users
     * 
     * @exception IOException on I/O error.
     */
    public static void saveAll(User[] users, File file) 
        throws IOException {
        
        // Writes the inverse of loadAll, password followed by ",role" for each role. If users
        // repeats a username, the later user overwrites the earlier.
        Properties props = new Properties();
        
        for (User user : users) {
            StringBuilder buf = new StringBuilder();
            buf.append(user.password);
            for (String role : user.roles) {
                buf.append(',');
                buf.append(role);
            }
            
            props.setProperty(user.username, buf.toString());
        }
        
        PropsHelper.save(props, HEADER, file);
    }
    
    private static final String HEADER =
        " -----------------------------------------------------------\n" +
        "# This file contains the list of users allowed to access \n" +
        "# the Web application.\n" +
        "#\n" +
        "# It's a Java[tm] .properties file. As all .properties file, \n" +
        "# it's encoded in ISO-8859-1 (Latin1). \n" +
        "#\n" +
        "# Format:\n" +
        "#\n" +
        "# username '=' cleartext_password [ ',' role ]+\n" +
        "#\n" +
        "# Examples:\n" +
        "#\n" +
        "# john=secret,user\n" +
        "# jane=changeit,reviewer,administrator\n" +
        "# -----------------------------------------------------------";
}
