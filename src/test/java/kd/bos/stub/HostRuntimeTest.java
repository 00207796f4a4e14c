package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HostRuntimeTest extends HostTest {

    @BeforeEach
    void openForm() {
        Host.reset();
        RecordingPlugin.EVENTS.clear();
        run("open test_form");
    }

    @Test
    void openingRunsEventsInHostOrder() {
        run("set f typed");
        assertEquals(Arrays.asList("initialize", "registerListener", "preOpenForm", "afterCreateNewData",
                "propertyChanged f init", "beforeBindData", "afterBindData", "propertyChanged f typed"), RecordingPlugin.EVENTS);
    }

    @Test
    void closingChildCallsParentBackWithReturnedData() {
        Object parent = Host.top();
        run("click child");
        RecordingPlugin.EVENTS.clear();
        assertEquals("form closed: test_form", run("click ret"));
        assertEquals(Arrays.asList("closedCallBack back returned"), RecordingPlugin.EVENTS);
        assertSame(parent, Host.top());
    }

    @Test
    void confirmAnswerReachesListenerAsYesOrNo() {
        assertEquals("confirm: sure? (YesNo)", run("click ask"));
        RecordingPlugin.EVENTS.clear();
        run("confirm yes", "click ask", "confirm no");
        assertEquals(Arrays.asList("confirmCallBack asked 6", "confirmCallBack asked 7"), RecordingPlugin.EVENTS);
        assertEquals("error: no confirm box is shown", run("confirm yes"));
    }
}
