/**
 * State shared by the screens. MainScreen sets the mode to 0, the connection screen.
 */
public class GameState {

    public static int gameMode = 0;
}
