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
            case "task":
                console.print(Jobs.task(words));
                return true;
            case "upload":
                Jobs.upload(current, words[1]);
                return true;
            case "sheets":
                console.print(Jobs.sheets(words[1]));
                return true;
            default:
                return false;
        }
    }
}
