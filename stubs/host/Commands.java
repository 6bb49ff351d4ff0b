// Stand-in for the host platform: console commands that start host jobs (scheduled tasks, business
// events, imports); areas add theirs here.
package host;

import kd.bos.mvc.form.FormView;

final class Commands {
    private Commands() {
    }

    /** Runs a command the console does not know itself; false when nothing knows it. */
    static boolean run(Console console, FormView current, String[] words, String line) {
        switch (words[0]) {
            case "chat":
                ((kd.bos.mvc.list.ListView) current).chat();
                return true;
            default:
                return false;
        }
    }
}
