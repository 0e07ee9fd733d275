import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Resource packs and the saved settings. A pack is a ustar archive in the JAR; openPack reads all
 * of its entries, and readResource hands out one of them. The settings are one record of the
 * record store "settings".
 */
public class ResourceLoader {

    public static Object midlet;
    public static boolean registered = false;
    public static final int trialLimit = 5;
    /** Runs before this one. */
    public static int trialUsed = 0;

    private static Hashtable pack;

    public static byte[] readStream(String name) throws Exception {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            throw new Exception("No resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Each entry is a 512-byte header (name at 0, size in octal at 124) and its data padded to a
     * multiple of 512. An empty name ends the archive.
     */
    public static void openPack(String name) throws Exception {
        byte[] data = readStream(name);
        pack = new Hashtable();
        int offset = 0;
        while (offset + 512 <= data.length && data[offset] != 0) {
            int nameLength = 0;
            while (nameLength < 100 && data[offset + nameLength] != 0) {
                ++nameLength;
            }
            String entry = new String(data, offset, nameLength, "UTF-8");
            int size = Integer.parseInt(new String(data, offset + 124, 11, "UTF-8").trim(), 8);
            byte[] content = new byte[size];
            System.arraycopy(data, offset + 512, content, 0, size);
            pack.put(entry, content);
            offset += 512 + (size + 511) / 512 * 512;
        }
    }

    public static byte[] readResource(String name) throws Exception {
        byte[] data = pack == null ? null : (byte[]) pack.get(name);
        if (data == null) {
            throw new Exception("No entry " + name + " in the open pack");
        }
        return data;
    }

    public static void closePack() {
        pack = null;
    }

    /**
     * Reads the settings, or keeps the defaults when none are saved, and counts this run.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                SoundManager.musicEnabled = in.readBoolean();
                SoundManager.effectsEnabled = in.readBoolean();
                SoundManager.vibrationEnabled = in.readBoolean();
                BaseScreen.game.userName = in.readUTF();
                BaseScreen.game.password = in.readUTF();
                GameCanvas.autoLogin = in.readBoolean();
                trialUsed = in.readInt();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        saveSettings();
    }

    /**
     * The saved run count includes this run.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(SoundManager.musicEnabled);
            out.writeBoolean(SoundManager.effectsEnabled);
            out.writeBoolean(SoundManager.vibrationEnabled);
            out.writeUTF(BaseScreen.game.userName);
            out.writeUTF(BaseScreen.game.password);
            out.writeBoolean(GameCanvas.autoLogin);
            out.writeInt(trialUsed + 1);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
