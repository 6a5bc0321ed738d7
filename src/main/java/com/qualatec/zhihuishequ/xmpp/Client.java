/*
 * Keeps one XMPP session for the app's current user, logging in on a background thread and
 * starting a fresh login thread when the connection drops. The constructor reads host, port and
 * service name from string resources, publishes itself through getInstance and immediately starts
 * LoginThread, which polls for a user and calls login. login builds a new connection per attempt,
 * wires the message listener before connecting and the connection listener after, and announces
 * presence once logged in. MyConnectionListener starts another LoginThread on close or error,
 * except for a conflict error.
 */
package com.qualatec.zhihuishequ.xmpp;

import android.content.Context;
import android.util.Log;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.utils.LogUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class Client {

    private Context context;

    private ConnectionConfiguration connectionConfig;
    /**
     * Set by the constructor, so getInstance returns null until a Client has been built.
     */
    private static Client client = null;
    private XMPPConnection connection;
    private MyConnectionListener myConnectionListener;
    public MyPacketListener myPacketListener;
    private GlobalContext mGlobalContext = GlobalContext.getInstance();

    public static Client getInstance() {
        return client;
    }

    public Client(Context context) {
        this.context = context;
        client = this;
        // Integer.parseInt throws if the port string is not a number, which fails the constructor.
        connectionConfig = new ConnectionConfiguration(mGlobalContext.getString(R.string.xmpp_host), Integer.parseInt(mGlobalContext
                .getString(R.string.xmpp_port)), mGlobalContext.getString(R.string.xmpp_serverName));
        connectionConfig.setSASLAuthenticationEnabled(false);
        // TLS is required, so the non-SASL login and the messages travel encrypted
        connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        myConnectionListener = new MyConnectionListener();
        new LoginThread().start();
    }

    public void login(User user) throws XMPPException {
        try {
            // A new connection is built on each attempt and replaces the previous one in this
            // field.
            connection = new XMPPConnection(connectionConfig);
            connectionConfig.setSendPresence(true);
            myPacketListener = new MyPacketListener(context);
            // Registered before connect, so the listener receives only Message packets from the
            // start of the session.
            connection.addPacketListener(myPacketListener, new PacketTypeFilter(Message.class));
            connection.connect();
            connection.addConnectionListener(myConnectionListener);
            if (connection.isConnected()) {
                // the mobile number serves as both account name and password
                connection.login(user.mobileNo, user.mobileNo);
                connection.sendPacket(new Presence(Presence.Type.available));
            }
        } catch (RuntimeException e) {
            try {
                // Sleeps a minute here, and LoginThread sleeps another minute after catching the
                // wrapped exception, so a RuntimeException delays the next attempt by about two
                // minutes.
                Thread.sleep(1 * 60 * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            LogUtil.e("XMPP", e.getMessage());
            // the retry thread logs in again only when login throws
            throw new XMPPException(e);
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    // Keeps trying to log in until a user is available and login returns
    class LoginThread extends Thread {

        @Override
        public void run() {
            boolean isLogin = false;
            while (!isLogin) {
                try {
                    // A null user means nobody is signed in yet; the loop then waits 10 seconds
                    // and asks again.
                    User user = mGlobalContext.getCurrentUser();
                    if (user != null) {
                        login(user);
                        Log.e("xmpp", "登陆成功!" + connection.isAuthenticated());
                        isLogin = true;
                    }
                    try {
                        // Also runs once after a successful login, before the thread ends.
                        sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (XMPPException e) {
                    LogUtil.f("xmpp", "重新连接失败");
                    LogUtil.e("xmpp", e.getMessage());
                    try {
                        sleep(1 * 60 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        }
    }

    class MyConnectionListener implements ConnectionListener {

        @Override
        public void reconnectionSuccessful() {

        }

        @Override
        public void reconnectionFailed(Exception arg0) {

        }

        @Override
        public void reconnectingIn(int arg0) {

        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Closes the failed connection before any new login builds a replacement.
            connection.disconnect();
            LogUtil.e("connectionClosedOnError", "重新启动xmpp");
            // no reconnect when the session was taken over by another login
            boolean conflict = "stream:error (conflict)".equals(e.getMessage());
            if (!conflict)
                new LoginThread().start();
        }

        @Override
        public void connectionClosed() {
            // Restarts only if the connection still reports connected; a connection that is
            // already closed is left alone.
            if (connection != null && connection.isConnected()) {
                LogUtil.e("connectionClosed", "重新启动xmpp");
                connection.disconnect();
                new LoginThread().start();
            }
        }

    }

}
