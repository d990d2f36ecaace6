package billiards;

class GameState {
    public int framesWon = 0;
    public int fouls = 0;
    public boolean hitLowestFirst;
    public boolean cushionTouched;

    public GameState() {
    }

    /**
     * Clears only the flags; framesWon and fouls keep their values.
     */
    public void reset() {
        hitLowestFirst = false;
        cushionTouched = false;
    }
}
