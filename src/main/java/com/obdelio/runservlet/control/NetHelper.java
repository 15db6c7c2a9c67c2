/*
 * Static network helpers: a local host name lookup and a probe that checks whether something
 * accepts TCP connections on a loopback port. Both methods swallow their errors and report them as
 * null or false.
 */
package com.obdelio.runservlet.control;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * @exclude
 */
public final class NetHelper
{
    private NetHelper()
    {}

    //----------------------------------------------------------------------
    // Host name
    //----------------------------------------------------------------------

    public static String getLocalHostName()
    {
        // Stays null when the local host name cannot be resolved.
        String ret = null;
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            ret = address.getCanonicalHostName();
        }
        catch (UnknownHostException ex)
        {}

        return ret;
    }

    //----------------------------------------------------------------------
    // Connections
    //----------------------------------------------------------------------

    public static boolean isTCPPortInUse(int port)
    {
        boolean isInUse = false;

        Socket socket = new Socket();

        // Only the IPv4 loopback address is probed, so a listener bound to another interface only
        // is not detected.
        InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", port);

        try
        {
            socket.setReuseAddress(true);
            socket.setSoLinger(false, -1);
            socket.setSoTimeout(1000);
            socket.setTcpNoDelay(true);
            socket.connect(endpoint, 1000);

            isInUse = true;
        }
        catch (Exception ex)
        {}
        finally
        {
            try
            {
                // Closed in finally so that each probe releases its socket whether or not the
                // connect succeeded.
                socket.close();
            }
            catch (IOException ex)
            {}
        }

        return isInUse;
    }
}
