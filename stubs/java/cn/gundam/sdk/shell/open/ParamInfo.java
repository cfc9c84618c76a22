/*
 * Stand-in for the UC channel SDK: the game's parameters for initSdk.
 */
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    int gameId;
    UCOrientation orientation;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }
}
