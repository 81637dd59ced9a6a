/*
 * Checks whether a host is reachable. On Linux or SunOS it opens a TCP connection to a configured
 * port (default 22) with a 100 ms timeout, and counts both a successful connect and a refused
 * connection as reachable. On any other OS pingHost throws, and ping falls back to running the
 * system ping command on Windows 2000, NT or XP. It then searches that command's output for a
 * "Reply from" line. executeCommand gathers both output streams of a process into one shared
 * buffer: an ErrReader thread drains one stream while the caller drains the other, and the caller
 * then waits on the thread's finished flag.
 */
package com.adventnet.sas.util;

import com.zoho.conf.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil
{
    /**
     * Read once when the class loads; both pingHost and ping choose their branch from it.
     */
    private static String osName = System.getProperty("os.name");
    private static final Logger LOGGER = Logger.getLogger(PingUtil.class.getName());

    /****************************************************************
     * This function takes the hostname or ip as an argument and
     * returns a boolean value indicating if the host is reachable
     * or not
     * 
     * @param host ip or hostname of the server
     * 
     *******************************************************************/
    public static boolean pingHost(final String host) throws Exception
    {
        final Object[] param = {host};
        LOGGER.entering("IpUtil", "pingHost", param);
        // The probed port comes from the configuration key zcp.ssh.port, falling back to 22 when
        // the key is not set.
        final int port = Configuration.getInteger("zcp.ssh.port", 22);
        boolean result = false;
        try
        {
            // Only names starting with Linux or SunOS use the socket probe; every other name
            // reaches the throw below, which ping relies on to switch to the command-based check.
            if(osName.startsWith("Linux") || osName.startsWith("SunOS")) 
            {
                final Socket s = new Socket();
                try
                {
                    // With the 100 ms timeout, a host that gives no answer raises
                    // SocketTimeoutException, which is not a SocketException, so the generic catch
                    // below returns false.
                    s.connect(new InetSocketAddress(host, port), 100);
                }
                catch(ConnectException e)
                {
                    // ip is alive but no process running in the port
                    LOGGER.log(Level.FINEST, "ip is alive but no process running in the port", e);
                }
                catch(SocketException e2)
                {
                    // A SocketException other than ConnectException (for example no route to host)
                    // means the host did not answer, so false is returned.
                    LOGGER.log(Level.FINEST, "", e2);
                    return result;
                }
                catch (Exception e1)
                {
                    LOGGER.log(Level.FINEST, "returning false", e1);
                    return result;
                }
                finally
                {
                    // The finally block closes the socket on the connected, refused and failed
                    // paths alike; an IOException from close propagates to the caller.
                    if(s != null)
                    {
                        s.close();
                    }
                }
                // a refused connection still means the host answered
                result = true;
            }
            else
            {
                throw new Exception("Operation Not Supported");
            }
        }
        finally
        {
            // Runs on every exit, including the early false returns and the unsupported-OS
            // exception, so the exit log records the final result.
            LOGGER.exiting("PingUtil", "pingHost", result);
        }

        return result;
    }

    /****************************************************************
     * This function takes the hostname or the ip of the server and
     * returns a boolean value indicating if the server is reachable 
     * or not.
     * 
     * @param host ip or the hostname of the server.
     * @throws Exception
     *********************************************************************/
    public static boolean ping(final String host) throws Exception
    {
        boolean status = false;
        try
        {
            // Any exception from pingHost, including the unsupported-OS one, enters the
            // command-based fallback below.
            status = pingHost(host);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.FINEST,"OS is windows to exec will be used ");
            final Pattern replyPattern;
            String result = null;
            // All three Windows names send a single echo (-n 1) with a 10 ms wait (-w 10);
            // executeCommand appends the host after the trailing space.
            if (osName.equals("Windows 2000"))
            {
                result = executeCommand(host, "ping -n 1 -w 10 ");
                replyPattern = Pattern.compile("Reply\\p{Blank}from");
            }
            else if (osName.equals("Windows NT"))
            {
                result = executeCommand(host, "ping -n 1 -w 10 ");
                replyPattern = Pattern.compile("Reply\\p{Blank}from");
            }
            else if (osName.equals("Windows XP"))
            {
                result = executeCommand(host, "ping -n 1 -w 10 ");
                replyPattern = Pattern.compile("Reply\\p{Blank}from");
            }
            else
            {
                // Assigned only so the final variable is definitely assigned; any other OS name,
                // for example "Windows 10", rethrows the original exception.
                replyPattern = null;
                throw ex;
            }

            // result holds both output streams, so find returns true as soon as "Reply", one blank
            // and "from" appear anywhere in the text.
            final Matcher replyMatcher = replyPattern.matcher(result);
            status = replyMatcher.find();
        }
        return status;
    }

    /**
     * Runs command with host appended, or command alone when host is null, and returns every line
     * the process wrote to either stream, each ending in "\n". The interleaving of the two streams
     * depends on thread timing.
     */
    static String executeCommand(final String host, final String command) throws Exception
    {
        LOGGER.entering("IpUtil", "executeCommand", new Object[]{host, command});
        final StringBuffer output = new StringBuffer();
        try
        {
            String cmdStr = null;
            if(host != null) 
            {
                // For example "ping -n 1 -w 10 " plus a host gives one string, which Runtime.exec
                // splits on whitespace into separate arguments.
                cmdStr = command+host;
            }
            else 
            {
                cmdStr = command;
            }
            LOGGER.log(Level.FINEST," Command String formed is {0} ", cmdStr);
            final Process p = Runtime.getRuntime().exec(cmdStr);
            // The fields are set before start, so the new thread sees them; both threads append to
            // output, which works because StringBuffer appends are synchronized.
            final ErrReader err = new ErrReader();
            err.sBuf = output;
            err.proc = p;
            err.start();

            // This thread drains the error stream while ErrReader drains standard output, so
            // neither pipe fills up and stalls the process.
            final BufferedReader ip = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            for(;;)
            {
                // ready() avoids blocking in readLine. When nothing is buffered, exitValue throws
                // IllegalThreadStateException while the process still runs, so the loop sleeps 100
                // ms and polls again until the process has exited.
                if (ip.ready())
                {
                    final String tempStr = ip.readLine();
                    output.append(tempStr + "\n");
                }
                else
                {
                    try
                    {
                        p.exitValue();
                    }
                    catch (IllegalThreadStateException itse)
                    {
                        // process still running, wait and poll again
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException ie)
                        {
                            //Do nothing
                        }
                        continue;
                    }
                    break;
                }

            }
            try
            {
                // Waits until ErrReader has finished appending, so output is complete before it is
                // returned; an interrupt ends the wait early.
                while (!err.finished)
                {
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException ie)
            {
                // Do nothing
            }

            ip.close();
            p.destroy();
        }
        finally
        {
            LOGGER.exiting("IpUtil", "executeCommand", output);
        }
        return output.toString();
    }

    /**
     * Reads the process's standard output into sBuf. The caller must set sBuf and proc before
     * start, and finished becomes true however run ends.
     */
    static class ErrReader extends Thread
    {
        StringBuffer sBuf = null;
        Process proc = null;
        /**
         * Volatile so the thread polling in executeCommand sees the write made in run's finally
         * block.
         */
        volatile boolean finished = false;

        public void run()
        {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            try
            {
                for(;;)
                {
                    if (reader.ready())
                    {
                        final String tempStr = reader.readLine();
                        sBuf.append(tempStr + "\n");
                    }
                    else
                    {
                        try
                        {
                            proc.exitValue();
                        }
                        catch (IllegalThreadStateException itse)
                        {
                            // process still running, wait and poll again
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException ie)
                            {
                                //Do nothing
                            }
                            continue;
                        }
                        // Once the process has exited, the stream is read to its end, so lines
                        // written just before exit are still kept.
                        String restStr;
                        while ((restStr = reader.readLine()) != null)
                        {
                            sBuf.append(restStr + "\n");
                        }
                        break;
                    }
                }
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.WARNING,"Error running command: {0}",ioe);
            }
            finally
            {
                // Set before the reader is closed, so the waiting thread is released even when
                // reading threw.
                finished = true;
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.log(Level.WARNING,"Error closing ErrorStream {0}",ioe);
                }
            }
        }
    }

    public static void main(final String[] args){
        try
        {
            LOGGER.fine("Ping result"+ping("pinghost.example"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
