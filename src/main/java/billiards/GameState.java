package billiards;

class GameState {
    public int shotCount = 0;
    public int score = 0;
    public boolean inPlay;
    public boolean gameOver;

    public GameState() {
    }

    /**
     * Clears only the flags; shotCount and score keep their values.
     */
    public void reset() {
        inPlay = false;
        gameOver = false;
    }
}
