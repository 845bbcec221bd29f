package app.labels;

/**
 * The texts the game shows, in English. Placeholders \1..\6 stand for the characters
 * U+0001..U+0006, which the callers replace (SpiderView.replaceToken: first occurrence only);
 * each method says which ones it holds.
 */
public class LabelSet {

    private static final LabelSet ENGLISH = new LabelSet();

    /** English for every language. */
    public static LabelSet forLanguage(String language) {
        return ENGLISH;
    }

    // Solver

    public String solutionFoundText() {
        return "A solution was found. Watch it being played.";
    }

    public String noSolutionText() {
        return "No solution is known for this game.";
    }

    public String connectionErrorText() {
        return connectionError();
    }

    public String searchingSolutionText() {
        return "Searching for a solution\u2026";
    }

    public String solutionConfirmText() {
        return "Show how to solve this game? It starts again from the first deal and the solution is played.";
    }

    // Sharing

    /** The page a Facebook post links to. */
    public String shareLink(int type) {
        return "http://www.game-vendor.example/spider";
    }

    /** The picture of a Facebook post. */
    public String sharePicture() {
        return "http://www.game-vendor.example/spider/icon.png";
    }

    public String shareChooserTitle() {
        return "Choose an app";
    }

    /** Plain: SpiderView uses it as is, StatsDialog clears \1 (absent here). */
    public String shareSubject() {
        return "Spider Solitaire";
    }

    /** \1 result text, \3 game number; type 0 Facebook, 1 Twitter, 2 e-mail (HTML), 4 other apps. */
    public String shareMessage(int type) {
        if (type == 2) {
            return "\u0001<br/>Game number: \u0003";
        }
        if (type == 1) {
            return "\u0001 Game #\u0003.";
        }
        return "\u0001 Game number: \u0003.";
    }

    // Game over

    public String gameOverTitle() {
        return "You won!";
    }

    /** \1 moves, \2 score, \3 time (timed games only). */
    public String gameOverSummary(int timed) {
        if (timed != 0) {
            return "Moves: \u0001\nScore: \u0002\nTime: \u0003";
        }
        return "Moves: \u0001\nScore: \u0002";
    }

    /** \1 score, \2 time (timed games only), \3 level name. */
    public String resultText(int timed) {
        if (timed != 0) {
            return "I won a game of Spider Solitaire (\u0003) with a score of \u0001 in \u0002.";
        }
        return "I won a game of Spider Solitaire (\u0003) with a score of \u0001.";
    }

    public String levelVeryEasy() {
        return "Very easy";
    }

    public String levelEasy() {
        return "Easy";
    }

    public String levelMedium() {
        return "Medium";
    }

    public String levelHard() {
        return "Hard";
    }

    public String levelVeryHard() {
        return "Very hard";
    }

    // Dialog buttons

    public String newRandomGameButton() {
        return "New game";
    }

    public String nextGameButton() {
        return "Next game";
    }

    public String shareButton() {
        return "Share";
    }

    /** \1 app name. */
    public String rateButton() {
        return "Rate \u0001";
    }

    public String facebookButton() {
        return "Facebook";
    }

    public String twitterButton() {
        return "Twitter";
    }

    public String moreShareButton() {
        return "More";
    }

    public String installAppButton() {
        return "Install";
    }

    public String remindLaterButton() {
        return "Remind me later";
    }

    public String noThanksButton() {
        return "No, thanks";
    }

    public String backButton() {
        return "Back";
    }

    public String confirmNewGameButton() {
        return "New game";
    }

    public String playAnywayButton() {
        return "Play anyway";
    }

    public String quitGameButton() {
        return "Quit game";
    }

    public String cancelButton() {
        return "Cancel";
    }

    public String showSolutionButton() {
        return "Show solution";
    }

    public String exitButton() {
        return "Exit";
    }

    public String updateButton() {
        return "Update";
    }

    public String laterButton() {
        return "Later";
    }

    // Dialog texts

    /** \1 promoted app, \2 this app's name. */
    public String appRewardText() {
        return "Install \u0001 and play \u0002 without ads for 7 days.";
    }

    /** \1 app name. */
    public String rateRewardText() {
        return "Enjoying \u0001? Rate it and play without ads for 7 days.";
    }

    public String cannotDealText() {
        return "You can't deal while a column is empty.";
    }

    public String newGameConfirmText() {
        return "Start a new game? The current game will end.";
    }

    public String quitGameConfirmText() {
        return "Quit the current game?";
    }

    public String dontAskAgainTitle() {
        return "Don't ask again";
    }

    public String dontAskAgainDescription() {
        return "Start and quit games without asking";
    }

    public String noMovesText() {
        return "No moves found.";
    }

    public String notSolvableText() {
        return "This game can't be solved. Play it anyway?";
    }

    public String mandatoryUpdateText() {
        return "This version is no longer supported. Please update to keep playing.";
    }

    public String optionalUpdateText() {
        return "A new version is available. Update now?";
    }

    // Help

    public String helpTitle() {
        return "Help";
    }

    public String helpUrl() {
        return "file:///android_asset/help.html";
    }

    public String feedbackSubject() {
        return "Spider Solitaire feedback";
    }

    // Drawer buttons (DeckView)

    /** Button 102: the game menu. */
    public String menuLabel() {
        return "Menu";
    }

    /** Button 108: shows a hint. */
    public String hintLabel() {
        return "Hint";
    }

    /** Button 119: plays the next move again (redo or solution step). */
    public String redoLabel() {
        return "Redo";
    }

    /** Button 118: takes back the last move. */
    public String undoLabel() {
        return "Undo";
    }

    /** Button 132: asks for the solution. */
    public String solutionLabel() {
        return "Solution";
    }

    public String settingsLabel() {
        return "Settings";
    }

    public String statsLabel() {
        return "Statistics";
    }

    public String helpLabel() {
        return "Help";
    }

    // Game menu (NewGameDialog)

    /** Button 402. */
    public String newGameLabel() {
        return "New game";
    }

    /** Button 405: opens the number pad to choose a game number. */
    public String gameNumberLabel() {
        return "Game number";
    }

    /** Button 404: plays the same deal again. */
    public String restartLabel() {
        return "Restart";
    }

    /** Button 400: ends the current game. */
    public String quitGameLabel() {
        return "Quit game";
    }

    /** Button 403: closes the app. */
    public String exitLabel() {
        return "Exit";
    }

    // Statistics (StatsDialog)

    public String mainTitle() {
        return "Statistics";
    }

    /** Shown when mainTitle doesn't fit. */
    public String mainSubtitle() {
        return "Stats";
    }

    public String shareTitle() {
        return "Share statistics";
    }

    public String generalHeading() {
        return "General";
    }

    /** Heading of the general box in mode 1, and the current streak row. */
    public String totalLabel() {
        return "Total";
    }

    public String bestHeading() {
        return "Best";
    }

    public String averageHeading() {
        return "Average";
    }

    public String resultsHeading() {
        return "Results";
    }

    public String sequenceHeading() {
        return "Streaks";
    }

    public String gamesLabel() {
        return "Games";
    }

    public String movesLabel() {
        return "Moves";
    }

    public String timeLabel() {
        return "Time";
    }

    public String wonLabel() {
        return "Won";
    }

    public String lostLabel() {
        return "Lost";
    }

    public String percentLabel() {
        return "Win rate";
    }

    public String wonSuffix() {
        return "W";
    }

    public String lostSuffix() {
        return "L";
    }

    // Statistics report: the header holds \6 (game type); each section holds its own
    // placeholder (\1 general or total, \2 best, \3 average, \4 results,
    // \5 streaks). Item labels are followed by their value.

    public String reportHeader(boolean shortForm) {
        return shortForm ? "Stats (\u0006):" : "My statistics (\u0006):";
    }

    public String reportGeneralSection(boolean shortForm) {
        return shortForm ? "General \u0001" : "General: \u0001";
    }

    public String reportTotalSection(boolean shortForm) {
        return shortForm ? "Total \u0001" : "Total: \u0001";
    }

    public String reportBestSection(boolean shortForm) {
        return shortForm ? "Best \u0002" : "Best: \u0002";
    }

    public String reportAverageSection(boolean shortForm) {
        return shortForm ? "Avg \u0003" : "Average: \u0003";
    }

    public String reportResultsSection(boolean shortForm) {
        return shortForm ? "Results \u0004" : "Results: \u0004";
    }

    public String reportSequenceSection(boolean shortForm) {
        return shortForm ? "Streaks \u0005" : "Streaks: \u0005";
    }

    public String reportGames(boolean shortForm) {
        return shortForm ? "g" : "games ";
    }

    public String reportMoves(boolean shortForm) {
        return shortForm ? "m" : "moves ";
    }

    public String reportTime(boolean shortForm) {
        return shortForm ? "t" : "time ";
    }

    public String reportWon(boolean shortForm) {
        return shortForm ? "" : "won ";
    }

    public String reportLost(boolean shortForm) {
        return shortForm ? "" : "lost ";
    }

    public String reportPercent(boolean shortForm) {
        return shortForm ? "" : "win rate ";
    }

    public String reportSequenceTotal(boolean shortForm) {
        return shortForm ? "now " : "current ";
    }

    /** \1 the whole report. */
    public String reportWrapper(int mode) {
        return "\u0001";
    }

    // Statistics export, import and reset

    public String exportAction() {
        return "Export";
    }

    /** \1 the code the server gave. */
    public String exportDone() {
        return "Your statistics were saved. To import them on another device, enter this code: \u0001";
    }

    public String exporting() {
        return "Exporting statistics\u2026";
    }

    public String importAction() {
        return "Import";
    }

    public String importCancel() {
        return cancelButton();
    }

    public String importPrompt() {
        return "Enter the code you got when you exported your statistics:";
    }

    public String importing() {
        return "Importing statistics\u2026";
    }

    public String resetAction() {
        return "Reset";
    }

    public String resetCancel() {
        return cancelButton();
    }

    public String resetConfirm() {
        return "Reset";
    }

    public String resetPrompt() {
        return "Reset the statistics of this level?";
    }

    public String serverError() {
        return "The server could not handle the request. Please try again later.";
    }

    public String connectionError() {
        return "Could not connect to the server. Check your internet connection.";
    }

    public String notFound() {
        return "No statistics were found for this code.";
    }

    // Settings (OptionsDialog)

    public String settingsTitle() {
        return "Settings";
    }

    public String difficultyLabel() {
        return "Difficulty";
    }

    public String classicRulesLabel() {
        return "Classic rules";
    }

    public String solvableOnlyLabel() {
        return "Solvable games only";
    }

    public String timedLabel() {
        return "Timed games";
    }

    public String animateMovesLabel() {
        return "Animate moves";
    }

    public String animateDealLabel() {
        return "Animate deal";
    }

    public String winAnimationLabel() {
        return "Win animation";
    }

    public String soundLabel() {
        return "Sound";
    }

    public String volumeLabel() {
        return "Volume";
    }

    public String orientationLabel() {
        return "Screen orientation";
    }

    /** 0 automatic, 1 landscape, 2 portrait. */
    public String orientationName(int orientation) {
        return new String[] { "Automatic", "Landscape", "Portrait" }[orientation];
    }

    public String cardStyleLabel() {
        return "Card style";
    }

    public String cardStyleName(int style) {
        return "Style " + (style + 1);
    }

    public String cardSizeLabel() {
        return "Card size";
    }

    /** 0 automatic, 1 standard, 2 large print. */
    public String cardSizeName(int size) {
        return new String[] { "Automatic", "Standard", "Large print" }[size];
    }

    public String cardBackLabel() {
        return "Card back";
    }

    /** 0 blue, 1 red, 2 green. */
    public String cardBackName(int back) {
        return new String[] { "Blue", "Red", "Green" }[back];
    }

    public String tableThemeLabel() {
        return "Table";
    }

    public String tableThemeName(int theme) {
        return "Table " + (theme + 1);
    }

    public String statusBarLabel() {
        return "Status bar";
    }

    /** 0 hidden, 1 hidden in landscape, 2 shown. */
    public String statusBarName(int mode) {
        return new String[] { "Hidden", "Hidden in landscape", "Shown" }[mode];
    }

    public String doneButton() {
        return "Done";
    }
}
