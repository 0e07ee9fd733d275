/*
 * Builds a fixed set of sounds when the class loads and plays them through the device sound API.
 * Three static switches gate music, effects and vibration, and all start off. instance is created
 * in the static initializer, so the first use of the class loads the sounds.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundManager {

    public static final SoundManager instance = new SoundManager();
    public static Sound[] sounds;
    public static boolean effectsEnabled = false;
    public static boolean musicEnabled = false;
    public static boolean vibrationEnabled = false;

    public SoundManager() {
        this.loadSounds();
    }

    public void loadSounds() {
        try {
            // Ten slots are allocated, but slot 5 is never filled and stays null; stopAll skips
            // null slots.
            SoundManager.sounds = new Sound[10];
            String hex = "024A3A55D1A195B59404009B26658418A22C4996146106288B08312658418A22C4996146106288B08312658418A22C4996146106196106288912658418518418658418A22C4996146106288B08312658418A22C4996146106288B08312658418A22C4996146106146106192000";
            SoundManager.sounds[0] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB9940400052C4A0000";
            SoundManager.sounds[1] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB99404000B304E06604E066000";
            SoundManager.sounds[2] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB994040015345605A05E06206606205E05A0560000";
            SoundManager.sounds[3] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB9940400111E46042083104918184000";
            SoundManager.sounds[4] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB9940400171C4A05E06E0A25021049B828920000";
            SoundManager.sounds[6] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB99404000F1C4604205A06A0A22D00";
            SoundManager.sounds[7] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB994040011185605604A05E056056049A000";
            SoundManager.sounds[8] = new Sound(hexToBytes(hex), 1);
            hex = "024A3A59B58DD1BDB994040023344604A04E05205605A05E06204604A04E05205605A05E062000";
            SoundManager.sounds[9] = new Sound(hexToBytes(hex), 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        // Each sound is stopped in its own try, so one failure does not keep the rest from
        // stopping.
        for (int i = 0; i < SoundManager.sounds.length; ++i) {
            try {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Index 0 is the music track, positive indices are sound effects.
    public static void play(int index, int loops) {
        // Negative indices never play. Throwable is caught, so an index with no sound is printed
        // instead of propagating.
        if (index > 0 && effectsEnabled || index == 0 && musicEnabled) {
            try {
                SoundManager.sounds[index].play(loops);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            try {
                // Starts vibration at level 50 for 200 ms.
                DeviceControl.startVibra(50, 200L);
            }
            catch (Throwable e) {
                // vibration not supported
            }
        }
    }

    /**
     * Reads two hex digits per byte, high digit first; only 0-9 and uppercase A-F are handled. For
     * "4A", '4' gives 64 and 'A' gives 10, so the byte is 74.
     */
    private byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            int value;
            char digit = hex.charAt(i + 1);
            if (digit >= '0' && digit <= '9') {
                value = digit - '0';
            } else {
                value = 10 + digit - 'A';
            }
            digit = hex.charAt(i);
            if (digit >= '0' && digit <= '9') {
                value += 16 * (digit - '0');
            } else {
                value += 16 * (10 + digit - 'A');
            }
            bytes[i / 2] = (byte)value;
        }
        return bytes;
    }
}
