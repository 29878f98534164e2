/*
 * Hands startup straight to MainApp.main with the same arguments.
 */
package uk.co.norviria.vatfreebridge;

public class Launcher {
    public static void main(String[] args) throws Exception {
        MainApp.main(args);
    }
}
