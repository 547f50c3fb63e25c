/*
 * Drives the am_acctclose_ctrlitem form, opened fresh before each test, through scripted edits and
 * checks its rows, cell flags and messages. Row 0 is expected to be a preset row whose name and
 * bill entity are locked and which survives deletion. The last test saves a change and reopens
 * am_param to confirm that the saved names feed its field.
 */
package kd.tmc.am.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.am.formplugin.JobTest;

/** The control-item maintenance am_acctclose_ctrlitem. */
class AcctCloseCtrlItemJobsTest extends JobTest {

    @BeforeEach
    void setUp() {
        start("base", "param");
        run("open am_acctclose_ctrlitem");
    }

    private String state(String key) {
        return view().getState().get(key);
    }

    @Test
    void ctrl1_newOpensStoredRecordWithPresetRowLocked() {
        // Opening without an id still expects the stored record with id 1 and its three rows, not
        // an empty new record.
        assertEquals(1L, view().getModel().getDataEntity().getPkValue());
        assertEquals(3, view().getModel().getEntryEntity("entryentity").size());
        assertEquals("false", state("ctrlitemname[0].enable"));
        assertEquals("false", state("billentity[0].enable"));
        assertEquals("true", state("billentity[1].enable"));
        assertEquals("false", state("ctrlitemnumber.visible"));
    }

    @Test
    void ctrl2_typeBillEntityAndClearsFollow() {
        // Changing the type clears the row's bill entity, account field, condition and saved
        // condition, and it locks the condition cell.
        run("set ctrlitemtype#2 bankjournal");
        assertNull(value("billentity", 2));
        assertNull(value("acctfieldname", 2));
        assertNull(value("condition", 2));
        assertNull(value("savecondition_tag", 2));
        assertEquals("false", state("condition[2].enable"));
        // Clearing the field name clears its key too.
        run("set acctfieldname#1 null");
        assertNull(value("acctfieldkey", 1));
        // A newly added row starts with its bill entity locked.
        run("addrow entryentity");
        assertEquals("false", state("billentity[3].enable"));
    }

    @Test
    void ctrl3_conditionFromEditorCutTo250() {
        String expr = "billno != '" + "x".repeat(300) + "'";
        String out = run("cell entryentity condition 2", "click condition");
        assertTrue(out.contains("shown bos_conditionedit"));
        run("set fexpression " + expr, "click btnok");
        // The 300-character expression is kept whole in savecondition_tag, while the shown
        // condition keeps its first 250 characters followed by "...".
        assertEquals(expr.substring(0, 250) + "...", value("condition", 2));
        assertTrue(((String) value("savecondition_tag", 2)).contains(expr));
    }

    @Test
    void ctrl4_fieldPickerSetsCurrentRow() {
        String out = run("cell entryentity acctfieldname 2", "click acctfieldname");
        assertTrue(out.contains("\"fields\":{\"payeracctbank\":\"付款账号\",\"payee\":\"收款账号\"}"));
        run("return bos_entityfieldselect {\"key\":\"payeracctbank\",\"name\":\"Payer account\"}");
        assertEquals("payeracctbank", value("acctfieldkey", 2));
        assertEquals("Payer account", value("acctfieldname", 2));
        // A 256-character key is refused with an error, and the earlier key stays.
        out = run("return bos_entityfieldselect " + new com.alibaba.fastjson.JSONObject(Map.of("key", "k".repeat(256), "name", "n")));
        assertTrue(out.contains("error: 操作数量过多"));
        assertEquals("payeracctbank", value("acctfieldkey", 2));
    }

    @Test
    void ctrl5_deleteConfirmedKeepsPresetRow() {
        // Deleting asks for confirmation first, and nothing is removed until then; after Yes, two
        // rows go and preset row 0 is kept.
        String out = run("select entryentity 0 1 2", "op deleteentry");
        assertTrue(out.contains("confirm(deleteentryconfirm, OKCancel): 控制项名称：\"Balance\"、\"Paybill\"、\"Payee\"删除后"));
        assertEquals(3, view().getModel().getEntryEntity("entryentity").size());
        out = run("confirm Yes");
        assertTrue(out.contains("message: 成功数量：2，失败数量：1 不允许删除系统预置数据。"));
        assertEquals(1, view().getModel().getEntryEntity("entryentity").size());
        assertEquals("Balance", value("ctrlitemname", 0));
    }

    @Test
    void ctrlM_sameWarnAndForceOpReverted() {
        // Setting the warning op of row 2 to audit is refused because it matches that row's force
        // op, and the cell returns to null.
        String out = run("set warnop#2 audit");
        assertEquals("  error: 同一个控制项不能设置相同的预警操作设置和强控操作设置。\n", out);
        assertNull(value("warnop", 2));
    }

    @Test
    void savedItemsAreWhatTheParameterFormReads() {
        // Renaming row 1 to Bills and saving makes am_param show "Bills,Payee", so that form reads
        // its names from the stored items.
        run("set ctrlitemname#1 Bills", "op save", "open am_param edit 1");
        assertEquals("Bills,Payee", value("bankacctclosectrlitemname"));
    }
}
