/*
 * Reads and deletes mail on an IMAP server over port 143 with STARTTLS required. It can fetch the
 * INBOX storage quota, list the top-level folder names, or delete every message in chosen folders.
 * The public methods fix the protocol, host and port, then hand off to a private worker on a new
 * instance. Each worker builds the connection properties, gets a Session, opens a Store, does its
 * work and closes the store. Caught failures are printed, and some are also written to the static
 * error text. Callers get null-filled, empty or false results instead of an exception.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet.correo;

import android.content.Context;
import android.util.Log;

import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Quota;
import javax.mail.Session;
import javax.mail.Store;

class EmailReceiver {
    private final Context mContext;
    /**
     * Holds the last failure text from downloadEmails or deleteEmails; it is shared by every
     * instance because it is static.
     */
    private static String error = "";

    public static String[] subjectAndBody;

    public EmailReceiver(Context context) {
        this.mContext = context;
    }

    /**
     * Keys are built from the protocol, so "imap" gives mail.imap.host and so on;
     * starttls.required makes the connection fail if the server does not offer STARTTLS.
     */
    private Properties getServerProperties(String protocol, String host, String port) {
        Properties properties = new Properties();
        properties.put(String.format("mail.%s.host", protocol), host);
        properties.put(String.format("mail.%s.port", protocol), port);
        properties.setProperty(String.format("mail.%s.starttls.enable", protocol), "true");
        properties.setProperty(String.format("mail.%s.starttls.required", protocol), "true");
        properties.setProperty(String.format("mail.%s.ssl.checkserveridentity", protocol), "true");
        return properties;
    }

    /**
     * Skips null or already-closed stores and only prints a close failure, so it can run in a
     * finally block after a normal close without throwing.
     */
    private static void closeStore(Store store) {
        if (store != null && store.isConnected()) {
            try {
                store.close();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing with false leaves messages flagged DELETED in place instead of expunging them.
     */
    private static void closeFolder(Folder folder) {
        if (folder != null && folder.isOpen()) {
            try {
                folder.close(false);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {limit, usage} of the INBOX quota root's STORAGE resource, which the IMAP QUOTA
     * extension counts in units of 1024 octets; either slot stays null if no such resource is
     * reported or any step fails.
     */
    private Long[] downloadEmails(String protocol, String host, String port, String userName, String password) {
        // getDefaultInstance returns JavaMail's shared default session, so these properties only
        // take effect when that session is first created.
        Session session = Session.getDefaultInstance(getServerProperties(protocol, host, port));
        Long[] storage = new Long[2];
        Store store = null;

        try {
            store = session.getStore(protocol);

            try {
                store.connect(userName, password);
            } catch (AuthenticationFailedException errr) {
                errr.printStackTrace();
            }

            if (IMAPStore.class.isInstance(store)) {
                IMAPStore imapStore = (IMAPStore) store;
                Quota[] quotas = imapStore.getQuota("INBOX");
                int quotaCount = quotas.length;

                for(int i = 0; i < quotaCount; ++i) {
                    Quota quota = quotas[i];
                    Quota.Resource[] resources = quota.resources;
                    int resourceCount = quota.resources.length;

                    // If several quotas report STORAGE, the last one read wins.
                    for(int j = 0; j < resourceCount; ++j) {
                        Quota.Resource r = resources[j];
                        if (r.name.equals("STORAGE")){
                            storage[0] = r.limit;
                            storage[1] = r.usage;
                        }
                        System.out.println(String.format("name:'%s', limit:'%s', usage:'%s'", r.name, r.limit, r.usage));
                    }
                }
            } else {
                // Caught by the generic Exception handler below, which stores this message in
                // error.
                throw new IllegalStateException("Is not IMAPStore");
            }

            // After this, closeStore in finally sees a disconnected store and does nothing.
            store.close();
        } catch (NoSuchProviderException e) {

            // This handler sits before MessagingException, its superclass, so it catches the
            // provider case first; the message is appended with no separator, e.g. "No provider
            // for protocol: imap" followed by the exception text.
            System.out.println("No provider for protocol: " + protocol);
            if (protocol != null) {
                String strCon = "No provider for protocol: " + protocol;
                error = strCon;
            }
            if (e.getMessage() != null) {
                e.printStackTrace();
                String strCon2 = error + e.getMessage();
                error = strCon2;
            }
        } catch (MessagingException error2) {
            System.out.println("Could not connect to the message store");
            // Resets error to fixed text before appending the exception message.
            String strCon3 = "Could not connect to the message store.";
            error = strCon3;
            if (error2.getMessage() != null) {
                error2.printStackTrace();
                String strCon4 = error + error2.getMessage();
                error = strCon4;
            }
        } catch (Exception error3) {
            if (error3.getMessage() != null) {
                error3.printStackTrace();
                String strCon5 = error3.getMessage();
                error = strCon5;
            }
        } finally {
            closeStore(store);
        }
        return storage;
    }

    /**
     * Returns the names of the folders directly under the default folder, or an empty array if
     * listing fails.
     */
    private String[] downloadInfoFolder(String protocol, String host, String port, String userName, String password) {

        Session session = Session.getDefaultInstance(getServerProperties(protocol, host, port));

        Store store = null;
        try {
            store = session.getStore(protocol);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        if (store != null) {
            try {
                // A failed connect is only printed; the listing below is still tried and then
                // fails into the MessagingException handler.
                store.connect(userName, password);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        if (store != null) {
            try {
                Folder defaultFolder = store.getDefaultFolder();
                Folder[] folders = defaultFolder.list();
                // The result array has one slot per listed folder, e.g. three folders give three
                // names in server order.
                String[] resultFolders = new String[folders.length];
                int j = 0;
                for (Folder folder : folders) {
                    Log.v(">> ", folder.getName());
                    resultFolders[j] = folder.getName();
                    j++;
                }
                store.close();
                return resultFolders;
            } catch (MessagingException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Reached only when listing failed or no store was obtained.
        closeStore(store);
        return new String[0];
    }

    private boolean deleteEmails(String protocol, String host, String port, String userName, String password, String[] folders) {

        Session session = Session.getDefaultInstance(getServerProperties(protocol, host, port));

        Store store = null;
        Folder fl = null;
        try {
            // get a store instance from the session, based on the protocol
            store = session.getStore(protocol);
            // connect to the store with the account provided
            store.connect(userName, password);
            Boolean isTodo = false;
            // A null folders array throws here and ends in the generic handler as false.
            for (String folder : folders) {
                if (folder.equals("TODO"))
                {
                    isTodo = true;
                }
            }

            if (!isTodo)
            {
                for (String filter : folders) {
                    fl = store.getFolder(filter);

                    // 2 is Folder.READ_WRITE, which flagging messages for deletion needs.
                    fl.open(2);
                    Message[] msgs = fl.getMessages();

                    for (int i = msgs.length; i > 0; i--) {
                        msgs[i - 1].setFlag(Flags.Flag.DELETED, true);
                    }
                    // Closing with true expunges the messages flagged just above.
                    fl.close(true);
                }
                store.close();
            }
            else {
                Folder[] fs = store.getDefaultFolder().list();
                for (Folder folder : fs) {
                    fl = store.getFolder(folder.getName());
                    fl.open(2);
                    Message[] msgs = fl.getMessages();

                    for (int i = msgs.length; i > 0; i--) {
                        msgs[i - 1].setFlag(Flags.Flag.DELETED, true);
                    }
                    fl.close(true);
                }

                store.close();
            }
            return true;
        } catch (NoSuchProviderException e) {
            if (protocol != null) {
                error = "No provider for protocol: " + protocol;
            }
            if (e.getMessage() != null) {
                error = error + e.getMessage();
            }
            return false;
        } catch (MessagingException error2) {
            // Appends to whatever text error already holds.
            if (error2.getMessage() != null) {
                error = error + error2.getMessage();
            }
            return false;
        } catch (Exception error3) {
            if (error3.getMessage() != null) {
                error = error3.getMessage();
            }
            return false;
        } finally {
            // fl is the last folder touched; if a failure left it open, it is closed here without
            // expunging.
            closeFolder(fl);
            closeStore(store);
        }
    }

    /**
     * Uses a new instance that shares this context; the same holds for clearEmail and
     * getInfoFolder.
     */
    public Long[] getInfo(String userName, String password) {
        EmailReceiver emailReceiver = new EmailReceiver(this.mContext);
        String protocol = "imap";
        String host = "imap.nauta.cu";
        String port = "143";
        return emailReceiver.downloadEmails(protocol, host, port, userName, password);
    }

    public boolean clearEmail(String userName, String password,String[] folders){
        EmailReceiver emailReceiver = new EmailReceiver(this.mContext);
        String protocol = "imap";
        String host = "imap.nauta.cu";
        String port = "143";
        return emailReceiver.deleteEmails(protocol, host, port, userName, password, folders);
    }

    public String[] getInfoFolder(String userName, String password) {
        EmailReceiver emailReceiver = new EmailReceiver(this.mContext);
        String protocol = "imap";
        String host = "imap.nauta.cu";
        String port = "143";
        return emailReceiver.downloadInfoFolder(protocol, host, port, userName, password);
    }
}
