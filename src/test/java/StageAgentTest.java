/*
 * Tests the agent without attaching to a JVM: premain gets a proxy Instrumentation, and the
 * transformer it hands over is fed class bytes directly. Stderr is buffered around each test so
 * the assertions can search the agent's and StageHook's messages. One test patches and defines uk,
 * then checks that each constructor path reports its instance. The other checks that junk or
 * unrelated classes come back as null.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StageAgentTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stderr = System.err;
    private ClassFileTransformer transformer;

    @Before
    public void attach() {
        System.setErr(new PrintStream(log, true, UTF_8));
        // The proxy answers any Instrumentation call by keeping its first argument as the
        // transformer, so premain has to register one before the tests run.
        StageAgent.premain(null, (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class},
                (proxy, method, args) -> transformer = (ClassFileTransformer) args[0]));
    }

    @After
    public void detach() {
        System.setErr(stderr);
    }

    @Test
    public void everyUkCreatedIsReportedToStageHook() throws Exception {
        byte[] bytes;
        try (InputStream in = getClass().getResourceAsStream("/uk.class")) {
            bytes = in.readAllBytes();
        }
        byte[] patched = transformer.transform(getClass().getClassLoader(), "uk", null, null, bytes);
        // Defining the class through this test's lookup keeps uk in the same unnamed package and
        // class loader.
        Class<?> uk = MethodHandles.lookup().defineClass(patched);
        // The empty string takes the constructor's early return, which must still reach the hook.
        Object[] created = {uk.getDeclaredConstructor().newInstance(),
            uk.getDeclaredConstructor(String.class).newInstance("stage"),
            uk.getDeclaredConstructor(String.class).newInstance("")};
        String out = log.toString(UTF_8);
        assertTrue(out.contains("premain 已加载"));
        assertTrue(out.contains("看到类 uk "));
        assertTrue(out.contains("已给 uk 的 2 个构造器插上 StageHook"));
        for (Object o : created) {
            assertTrue(out.contains("[stage-hook] 收到实例 uk@" + Integer.toHexString(System.identityHashCode(o))));
        }
    }

    @Test
    public void unreadableUkAndOtherClassesComeBackUnchanged() throws Exception {
        byte[] junk = {1, 2, 3};
        assertNull(transformer.transform(null, "uk", null, null, junk));
        assertNull(transformer.transform(null, "dt", null, null, junk));
        // A nested name containing uk must be neither patched nor logged.
        assertNull(transformer.transform(null, "dt$uk", null, null, junk));
        assertNull(transformer.transform(null, null, null, null, junk));
        String out = log.toString(UTF_8);
        assertTrue(out.contains("插桩失败"));
        assertTrue(out.contains("看到类 dt "));
        assertFalse(out.contains("dt$uk"));
    }
}
