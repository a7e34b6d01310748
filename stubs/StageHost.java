/*
 * Stand-in for the host program whose classes the agent watches; the host itself is not in this
 * repository. It loads dt and tD and creates uk through each of uk's constructors, once leaving by
 * an early return.
 * Run: java -javaagent:target/stage-agent.jar stubs/StageHost.java
 */
public class StageHost {

    public static void main(String[] args) {
        new dt();
        new tD();
        new uk();
        new uk("stage");
        new uk("");
    }
}

class uk {

    String name;

    uk() {
    }

    uk(String name) {
        if (name.isEmpty()) return;
        this.name = name;
    }
}

class dt {
}

class tD {
}
