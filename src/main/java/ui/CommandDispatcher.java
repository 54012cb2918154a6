/*
 * Runs script operators against a form tree: opcodeOf turns an operator name or "oNN" tag into an
 * integer code, and execute switches on that code to read or change forms and their elements.
 * Operands arrive in a Vector and are taken one at a time through FormScript.nextArg, so the order
 * in which each case reads them is the calling contract. Element names go through findElement,
 * which accepts either a bare name on the bound form or "formName.elementName" resolved via
 * Form.findForm. Each operation returns a calc.value Value, or null when it only changes state or
 * its target is missing or of another type. Several operations also switch on Form.setActive.
 */
package ui;

import java.util.Random;
import java.util.Vector;
import calc.value.ArrayValue;
import calc.value.BoolValue;
import calc.value.IntValue;
import calc.value.StringValue;
import calc.value.Value;
import ui.sign.FormScript;

/**
 * Bound to one Form when constructed. Operands are cast straight to StringValue, IntValue,
 * BoolValue or ArrayValue, so an operand of a different Value type makes execute throw
 * ClassCastException rather than being skipped.
 */
public final class CommandDispatcher {
    /**
     * 操作码表：存放操作码对应的描述符信息
     */
    public static final String[] opNames = {
        "o00", "预留",
        "o01", "print",
        "o02", "min",
        "o03", "max",
        "o04", "asize",
        "o05", "abs",
        "o06", "random",
        "o07", "mod",
        "o08", "println",
        "o09", "ssize",
        "o10", "equals",
        "o11", "def",
        "o12", "isDef",
        "o13", "valueOf",
        "o14", "idxOf",
        "o15", "substr",
        "o16", "back",
        "o17", "setNum",
        "o18", "getNum",
        "o19", "disap",
        "o20", "getField",
        "o21", "action",
        "o22", "setText",
        "o23", "setPic",
        "o24", "setCol",
        "o25", "remove",
        "o26", "setOpe",
        "o27", "getFocusName",
        "o28", "getText",
        "o29", "getCmd",
        "o30", "setVal",
        "o31", "getVal",
        "o32", "getIS",
        "o33", "setIS",
        "o34", "setTitle",
        "o35", "setCmd",
        "o36", "popForm",
        "o37", "setField",
        "o38", "getPic",
        "o39", "setFocus",
        "o40", "setInType",
        "o41", "clearCmd",
        "o42", "inputNull",
        "o43", "setVisible",
        "o44", "setCover",
        "o45", "getFocus",
        "o46", "getLen",
        "o47", "setLen",
        "o48", "getInputSl",
        "o49", "setName",
        "o50", "cancelAll",
        "o51", "setHexCol",
        "o52", "existForm",
        "o53", "setEq",
        "o54", "setInput",
        "o55", "getEq",
        "o56", "setOption",
        "o57", "setRun",
        "o58", "setAlt",
        "o59", "setLKText",
        "o60", "setRKText",
        "o61", "setFlash",
        "o62", "switchLabel",
        "o63", "setPanelStr",
        "o64", "refreshForm",
        "o65", "setVisibleAll",
        "o66", "setSws",
        "o67", "setSwv",
        "o68", "setPanelColor",
        "o69", "setPanelColors",
        "o70", "getEq1",
        "o71", "getCover",
        "o72", "reSetCol",
        "o73", "setSwId",
        "o74", "find",
        "o75", "setKeyFbdSte",
        "o76", "setUsableKey",
        "o77", "getFormName",
        "o78", "getBackForm",
        "o79", "setInputType",
        "o80", "getFocusLabel",
        "o81", "getOption",
        "o82", "setMark",
        "o83", "removeMark",
        "o84", "setFormMsg",
        "o85", "hideUserPanel",
    };

    /**
     * Static, so every dispatcher shares one generator. Only the random operator (code 6) uses it.
     */
    private static Random random = new Random();

    /**
     * 执行命令的目标窗口
     */
    Form form = null;

    /**
     * 构造命令执行器对象
     *
     * @param form the form to apply commands
     */
    CommandDispatcher(Form form) {
        // Most operations dereference form without a null check, so the dispatcher needs a
        // non-null form to do any useful work.
        this.form = form;
    }

    /**
     * 源程序中的操作->数字码,以便一般界面快速安全的定位
     *
     * @param opName the operator's name.
     */
    public static int opcodeOf(String opName) {
        // The result is the code that execute switches on, or -1 when a plain name matches
        // nothing. No case handles -1, so execute returns null for it.
        int codeValue = -1;
        if (opNames != null) {
            // A name starting with lowercase "o" is taken as a tag and is not checked against the
            // table: "o07" gives 7, "o99" gives 99 even though no case handles it, and a name such
            // as "open" throws NumberFormatException. A null name throws NullPointerException
            // here.
            if (opName.startsWith("o")) {
                codeValue = Integer.parseInt(opName.substring(1));
            } else {
                // Plain names are compared with the lowercased table entry, so the caller must
                // pass lowercase text: "gettext" finds code 28, while "getText" gives -1. Only odd
                // indexes are visited, so a tag string never matches in this loop.
                for (int i = 1; i < opNames.length; i += 2) {
                    if (opName.equals(opNames[i].toLowerCase())) {
                        // Integer division recovers the code from the index of the name: "getText"
                        // is at index 57, and 57 / 2 = 28.
                        codeValue = i / 2;
                        break;
                    }
                }
            }
        }
        return codeValue;
    }

    /**
     * Backs cancelAll (code 50). Unlike goBack, it does not start at the bound form. It starts
     * from form.getTopForm(), so where the bound form sits in the tree does not limit what is
     * cleared.
     */
    private Value clearAll() {
        Node node = form.getTopForm();
        // Walks from the top form down through the containers, detaching and resetting each node
        // until none is left. Always yields no value.
        while(node != null) {
            node.accept(null);
            node.reset();
            node = node.getParent();
        }
        return null;
    }

    /**
     * Backs back (code 16). An IntValue gives the number of extra levels to clear above the bound
     * form. A StringValue names the form at which clearing stops. Any other operand only resets
     * the bound form.
     */
    private Value goBack(Vector args) {
        Object arg = FormScript.nextArg(args);
        Node p = form;
        // The reset comes before the operand is examined, so the bound form is reset even when the
        // operand is of neither handled type.
        form.reset();
        if (arg instanceof IntValue) {
            int num = ((IntValue) arg).getValue();
            // The loop runs num + 1 times. With num = 0 only the bound form gets accept(null);
            // with num = 2 the bound form, its parent and its grandparent do. Calls stop once the
            // parent chain ends, and a negative num clears nothing.
            for (int i = 0; i <= num; i++) {
                if (p != null) {
                    p.accept(null);
                    p = p.getParent();
                }
            }
        } else if (arg instanceof StringValue) {
            // Each node gets accept(null) up to and including the first Form whose name equals the
            // text. When no form on the chain matches, every node on the chain is cleared.
            while(p != null) {
                p.accept(null);
                if (p instanceof Form) {
                    if (((StringValue)arg).asText().equals(((Form)p).name)) {
                        break;
                    }
                }
                p = p.getParent();
            }
        }
        return null;
    }

    /**
     * Backs removeMark (code 83): every named LinkItem gets setMark(null).
     */
    private Value clearMarks(Vector args) {
        // The size is read once before the loop, so exactly that many operands are read, each cast
        // to StringValue.
        int count = args.size();
        Element it;
        // Every argument is an element name. Missing names and elements that are not LinkItem are
        // skipped.
        for (int i = 0; i < count; i++) {
            it = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            if (it != null && it instanceof LinkItem){
                ((LinkItem)it).setMark(null);
            }
        }
        return null;
    }

    /**
     * Central name lookup used by almost every element operation. It returns null instead of
     * throwing when the form or the element is not found.
     */
    private Element findElement(String key) {
        Element it;
        // Only the first dot splits the key: "shop.buy" looks up element "buy" in form "shop", and
        // "a.b.c" looks up "b.c" in form "a". An unknown form name gives null, with no fallback to
        // the bound form. A null key throws NullPointerException.
        int pos = key.indexOf('.');
        if (pos >= 0) {
            Form f = form.findForm(key.substring(0, pos));
            if (f != null)
                it = f.findByName(key.substring(pos + 1));
            else
                it = null;
        } else // current form.
            it = form.findByName(key);
        return it;
    }

    /**
     * 执行系统功能操作
     *
     * @param context the execution context.
     * @param args the arguments of operator.
     * @param op the operator's code.
     */
    public final Value execute(FormScript context, Vector args, int op) {
        // Cases that only change state leave value null. A code with no case, such as -1 from
        // opcodeOf, falls through the switch and also returns null. Most element cases quietly do
        // nothing when the name is missing or the element has the wrong type; the exceptions are
        // noted at their cases.
        Value value = null;
        switch(op) {
        case 0: //预留
            break;
        case 28: //getText
            Element textNode = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            value = new StringValue(textNode != null ? textNode.getText() : null);
            // A missing element or null text is returned as "".
            if (((StringValue)value).getValue() == null)
                ((StringValue)value).setValue("");
            break;
        case 29: //getCmd
            Element cmdNode = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            // Null when the element is not a LinkItem.
            value = cmdNode instanceof LinkItem ? new StringValue(((LinkItem)cmdNode).getCommand()) : null;
            break;
        case 51: //setHexCol
            // Both operands are read first. The hex text is parsed base 16 only when the target is
            // a LinkItem or InputField, so "FF0000" becomes 16711680, and text that is not hex
            // throws NumberFormatException only for those targets. A LinkItem is set through
            // setColor, while an InputField has its color field written directly.
            String it = ((StringValue)FormScript.nextArg(args)).getValue();
            String hex = ((StringValue)FormScript.nextArg(args)).getValue();
            Element w = findElement(it);
            if (w instanceof LinkItem)
                ((LinkItem)w).setColor(Integer.parseInt(hex, 16));
            else if (w instanceof InputField)
                ((InputField)w).color = Integer.parseInt(hex, 16);
            break;
        case 73:
            //setSwId
            Element idp = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            if (idp != null && idp instanceof InputField) {
                // The id is only consumed when the target is an InputField.
                int sid = ((IntValue)FormScript.nextArg(args)).getValue();
                ((InputField)idp).setSwitchId(sid);
            }
            break;
        case 72: //reSetCol
            Element iv = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            if (iv instanceof LinkItem)
                ((LinkItem)iv).resetColor();
            break;
        case 43: //setVisible
            // Unlike most setters here, there is no null or type check, so the name must resolve
            // to an element or setVisible throws NullPointerException.
            Element i = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            boolean vis = ((BoolValue)FormScript.nextArg(args)).getValue();
            i.setVisible(vis);
            break;
        case 71://获取透明值
            Element covers = findElement(((StringValue) FormScript.nextArg(args)).getValue());
            // Null when the element is not a LinkItem.
            if (covers instanceof LinkItem){
                int cover = ((LinkItem) covers).getCover();
                value = new IntValue(cover);
            }
            break;
        case 44: //setCover
            Element l = findElement(((StringValue)FormScript.nextArg(args)).getValue());
            // The cover value is read whatever the target is, so both operands are always
            // consumed. Compare setSwId, which leaves its number unread for other targets.
            int cover = ((IntValue)FormScript.nextArg(args)).getValue();
            if (l instanceof LinkItem)
                ((LinkItem)l).setCover(cover);
            break;
        case 45: //getFocus
            Form f45 = null;
            // With no operands the bound form is checked. Otherwise the first operand names a
            // form, and an unknown name yields false rather than an error.
            if (args.size() == 0) {
                f45 = form;
            } else {
                String fname45 = ((StringValue)FormScript.nextArg(args)).getValue();
                f45 = form.findForm(fname45);
            }
            value = f45 == null || f45.getFocus() == null ? new BoolValue(false) : new BoolValue(true);
            break;
        case 70://获得组件中的存储的目标信息编码后的字符串
            Element itemNode = findElement(((StringValue) FormScript.nextArg(args)).getValue());
            // Returns the text from encodeTarget for a LinkItem. Any other or missing element
            // leaves the result null.
            if (itemNode instanceof LinkItem) {
                LinkItem item = (LinkItem) itemNode;
                value = new StringValue(item.encodeTarget());
            }
            break;
        case 1: //print
            // Any Value is accepted and written through asText with no newline. A null operand
            // throws NullPointerException, whereas println prints a blank line instead.
            String str = ((Value)FormScript.nextArg(args)).asText();
            System.out.print(str);
            break;
        case 5: //abs
            // Math.abs(Integer.MIN_VALUE) is still Integer.MIN_VALUE, so that single input comes
            // back negative.
            int val = ((IntValue)FormScript.nextArg(args)).getValue();
            value = new IntValue(Math.abs(val));
            break;
        case 14: //idxOf
            String id = ((StringValue)FormScript.nextArg(args)).getValue();
            String key = ((StringValue)FormScript.nextArg(args)).getValue();
            // Gives the index of the first occurrence or -1: ("abcd", "cd") gives 2, and a null on
            // either side gives -1 without searching.
            value = id != null && key != null ? new IntValue(id.indexOf(key)) : new IntValue(-1);
            break;
        case 15: //substr
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            int begin = ((IntValue)FormScript.nextArg(args)).getValue();
            int end = ((IntValue)FormScript.nextArg(args)).getValue();
            StringBuffer buf = new StringBuffer();
            // Copies indexes begin up to end - 1, skipping any past the end of the string.
            // ("hello", 1, 10) gives "ello", and begin >= end gives "". A negative begin makes
            // charAt throw.
            for (; begin < end; begin++) {
                if (begin < id.length())
                    buf.append(id.charAt(begin));
            }
            value = new StringValue(buf.toString());
            break;
        case 11: //def
            String name = ((StringValue)FormScript.nextArg(args)).getValue();
            Value defValue = (Value)FormScript.nextArg(args);
            // The name and value are handed to context.assign, so the variable lives in the script
            // context, not in any form. Nothing is returned.
            context.assign(name, defValue);
            break;
        case 52: //existForm
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            value = form.findForm(id) != null ? new BoolValue(true) : new BoolValue(false);
            break;
        case 12: //isDef
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            // Defined means lookup returned non-null. A name whose lookup gives null reads as not
            // defined.
            boolean b = context.lookup(name) == null;
            value = b ? new BoolValue(false) : new BoolValue(true);
            break;
        case 13: //valueOf
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            // Parses decimal text: "42" gives 42 and null gives 0. Text that is not a number
            // throws NumberFormatException.
            value = name != null ? new IntValue(Integer.parseInt(name)) : new IntValue(0);
            break;
        case 6: //random
            // nextInt covers the whole int range, so the result can be negative. Scripts that need
            // a range have to reduce it themselves, for example with mod.
            value = new IntValue(random.nextInt());
            break;
        case 7: //mod
            int a = ((IntValue)FormScript.nextArg(args)).getValue();
            int base = ((IntValue)FormScript.nextArg(args)).getValue();
            // Java's % takes the sign of the dividend: (7, 3) gives 1 and (-7, 3) gives -1. A base
            // of 0 throws ArithmeticException.
            value = new IntValue(a % base);
            break;
        case 4: //asize
            // Reads the length of the items array, so an empty array gives 0.
            value = new IntValue(((ArrayValue)FormScript.nextArg(args)).items.length);
            break;
        case 3: //max
            a = ((IntValue)FormScript.nextArg(args)).getValue();
            base = ((IntValue)FormScript.nextArg(args)).getValue();
            value = new IntValue(a > base ? a : base);
            break;
        case 2: //min
            a = ((IntValue)FormScript.nextArg(args)).getValue();
            base = ((IntValue)FormScript.nextArg(args)).getValue();
            value = new IntValue(a <= base ? a : base);
            break;
        case 9: //ssize
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            // Length in chars. A StringValue holding null throws NullPointerException here.
            value = new IntValue(name.length());
            break;
        case 10: //equals
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            // Calls equals on the first string, so a null first operand throws, while a null
            // second operand just gives false.
            value = new BoolValue(name.equals(id));
            break;
        case 8: //println
            Value v = (Value)FormScript.nextArg(args);
            String s = null;
            if (v == null)
                s = null;
            else
                s = v.asText();

            // A null operand or null text prints an empty line rather than the word "null".
            if (s == null)
                System.out.println();
            else
                System.out.println(s);
            break;
        case 16: //back
            // All operands are left for goBack to read. The result is always null.
            value = goBack(args);
            break;
        case 17: //setNum
            id = null;
            Object o = null;
            LinkItem item = null;
            // With two arguments the first names the element. Otherwise the only argument applies
            // to the focused item. Non-integer values and targets that are not LinkItem are
            // ignored.
            if (args.size() == 2) { //指定创建属性对象
                id = ((StringValue)FormScript.nextArg(args)).getValue();
                Element g = findElement(id);
                o = FormScript.nextArg(args);
                item = g instanceof LinkItem ? (LinkItem)g : null;
            } else { //默认当前焦点对象
                o = FormScript.nextArg(args);
                Element g = form.getFocus();
                item = g instanceof LinkItem ? (LinkItem)g : null;
            }
            if (o instanceof IntValue && item != null) {
                int k = ((IntValue)o).getValue();
                item.setCount(k);
            }
            break;
        case 18: //getNum
            name = null;
            item = null;
            Element g18 = null;
            // Any argument is taken as the element name; with none, the focused item is read. The
            // result is null when the target is not a LinkItem.
            if (args.size() > 0) { //指定创建属性对象
                name = ((StringValue)FormScript.nextArg(args)).getValue();
                g18 = findElement(name);
            } else {//默认当前焦点对象
                g18 = form.getFocus();
            }
            item = g18 instanceof LinkItem ? (LinkItem)g18 : null;
            if (item != null) {
                int k = item.getCount();
                value = new IntValue(k);
            }
            break;
        case 19: //disap
            // The parent and the form above are read before the current form is reset and
            // detached.
            Node obj = this.form.getParent();
            Form aboveForm = this.form.getAbove();
            this.form.reset();
            // The parent gets the form above back. When there is no form above and the
            // parent is a form with a run script, it is flagged to run on show.
            if (obj != null) {
                obj.accept(aboveForm);
                if (obj instanceof Form
                    && aboveForm == null && ((Form)obj).runScript != null) {
                    ((Form)obj).runOnShow = true;
                }
            }
            this.form.accept((Form)null);
            break;
        case 20: //getField
            String v1 = ((StringValue)FormScript.nextArg(args)).getValue();
            int pos = ((IntValue)FormScript.nextArg(args)).getValue();
            // Delegates to GameUi.getField with the source text and position. Both operands are
            // read before the call.
            value = new StringValue(GameUi.getField(v1, pos));
            break;
        case 21: //action
            String action = ((StringValue)FormScript.nextArg(args)).getValue();
            // The action text goes to the bound form's sendAction. No result is produced.
            form.sendAction(action);
            break;
        case 22: //setText
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            String text = ((StringValue)FormScript.nextArg(args)).getValue();
            Element n = findElement(name);
            if (n != null) {
                // The literal text "null" clears the element's text, since scripts pass strings. A
                // StringValue holding null throws NullPointerException at equals.
                if (text.equals("null"))
                    n.setText(null);
                else
                    n.setText(text);
            }
            break;
        case 23: //setPic
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            int index = ((IntValue)FormScript.nextArg(args)).getValue();
            Element m = findElement(name);
            // Any element type accepts a picture index. getPic (38) reads it back through
            // getIndex.
            if (m != null)
                m.setPicture(index);
            break;
        case 24: //setCol
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            index = ((IntValue)FormScript.nextArg(args)).getValue();
            Element k = findElement(name);
            // Takes an integer color and applies only to LinkItem. setHexCol (51) takes hex text
            // and also covers InputField.
            if (k instanceof LinkItem) {
                ((LinkItem)k).setColor(index);
            }
            break;
        case 25: //remove
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            key = name;
            Element names = findElement(key);
            if (names != null) {
                // The element is removed from its own form, as given by getForm, which is the
                // named form when a "form.element" key was used rather than the bound form.
                names.getForm().removeChild(names);
            }
            break;
        case 26: //setOpe
            boolean opVal = ((BoolValue)FormScript.nextArg(args)).getValue();
            // Form.setActive is static, so this acts on the Form class rather than on this form.
            Form.setActive(opVal);
            break;
        case 30: //setVal
            key = ((StringValue)FormScript.nextArg(args)).getValue();
            StringValue newValue = (StringValue)FormScript.nextArg(args);
            Element mm = findElement(key);
            // An InputField is updated through setValue, while a LinkItem has its value field
            // written directly. Other targets are ignored.
            if (mm instanceof InputField)
                ((InputField)mm).setValue(newValue.getValue());
            else if (mm instanceof LinkItem) {
                ((LinkItem)mm).value = newValue.getValue();
            }
            break;
        case 31: //getVal
            key = ((StringValue)FormScript.nextArg(args)).getValue();
            Element valueNode = findElement(key);
            // A missing element reads as "". An element that is neither LinkItem nor InputField
            // yields null.
            if (valueNode == null)
                value = new StringValue("");
            else if (valueNode instanceof LinkItem)
                value = new StringValue(((LinkItem)valueNode).value);
            else if (valueNode instanceof InputField)
                value = new StringValue(((InputField)valueNode).value);
            break;
        case 32: //getIS
            key = ((StringValue)FormScript.nextArg(args)).getValue();
            Element inputNode = findElement(key);
            // Returns the InputField's displayText. A missing element or one of another type gives
            // "".
            value = inputNode != null && inputNode instanceof InputField ? new StringValue(((InputField)inputNode).displayText)
                                                   : new StringValue("");
            break;
        case 33: //setIS
            key = ((StringValue)FormScript.nextArg(args)).getValue();
            inputNode = findElement(key);
            // The text argument is only consumed when the target is an InputField.
            if (inputNode instanceof InputField)
                ((InputField)inputNode).setDisplayText(((StringValue)FormScript.nextArg(args)).getValue());
            break;
        case 34: //setTitle
            String fname = null;
            Form f1 = null;
            // In this switch, form-level setters take exactly one operand to mean the bound form,
            // while getters take zero. For example setTitle("Shop") renames the bound form, and
            // setTitle("main", "Shop") renames form "main". When the named form is not found, the
            // title operand is never read.
            if (args.size() == 1) {
                f1 = form;
            } else {
                fname = ((StringValue)FormScript.nextArg(args)).getValue();
                f1 = form.findForm(fname);
            }
            if (f1 != null)
                f1.title = ((StringValue)FormScript.nextArg(args)).getValue();
            break;
        case 35: //setCmd
            key = ((StringValue)FormScript.nextArg(args)).getValue();
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            // Stores the second operand as the LinkItem's command. clearCmd (41) stores null in
            // the same way.
            LinkItem mi = findElement(key) instanceof LinkItem ? (LinkItem)findElement(key) : null;
            if (mi != null)
                mi.setCommand(name);
            break;
        case 36: //popForm
            Form child = null;
            // With two operands the first names the parent form to search and the second names its
            // child. Otherwise the child is looked up among the bound form's children. A missing
            // parent or child throws NullPointerException.
            if (args.size() == 2) { //指定窗口
                name = ((StringValue)FormScript.nextArg(args)).getValue();
                Form parent = form.findForm(name);
                child = parent.findChild(((StringValue)FormScript.nextArg(args)).getValue());
                // Whichever form the child was found under, it is the bound form that accepts it.
                // The child is then flagged to run on show, and Form.setActive(true) is set.
                form.accept(child);
                child.runOnShow = true;
                Form.setActive(true);
            } else {
                name = ((StringValue)FormScript.nextArg(args)).getValue();
                child = form.findChild(name);
                form.accept(child);
                child.runOnShow = true;
                Form.setActive(true);
            }

            break;
        case 37: //setField
            str = ((StringValue)FormScript.nextArg(args)).getValue();
            pos = ((IntValue)FormScript.nextArg(args)).getValue();
            v1 = ((StringValue)FormScript.nextArg(args)).getValue();
            // Returns the result of GameUi.replaceField as a new string. No element or variable is
            // updated, so the script must store the returned text itself.
            value = new StringValue(GameUi.replaceField(str, pos, v1));
            break;
        case 38: //getPic
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            Element h = findElement(id);
            if (h != null) {
                // Returns the element's picture index from getIndex. A missing element gives null.
                int pic = h.getIndex();
                value = new IntValue(pic);
            }
            break;
        case 39: //setFocus
            Form f = null;
            String itemName = null;
            if (args.size() == 1) { //当前窗口
                f = form;
                itemName = ((StringValue)FormScript.nextArg(args)).getValue();
            } else {
                fname = ((StringValue)FormScript.nextArg(args)).getValue();
                f = form.findForm(fname);
                itemName = ((StringValue)FormScript.nextArg(args)).getValue();
            }

            // The item name is resolved by findElement against the bound form, or through a dotted
            // key, not against f. The form named by the first operand must exist, or this line
            // throws NullPointerException.
            f.focusItem(findElement(itemName));
            break;
        case 40:  //setInType
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            boolean b40 = ((BoolValue)FormScript.nextArg(args)).getValue();
            Element f2 = findElement(id);
            // The flag is written straight into hasIcon. Both operands are read even when the
            // target is not an InputField.
            if (f2 instanceof InputField) {
                ((InputField)f2).hasIcon = b40;
            }
            break;
        case 79: //setInputType 输入框显示类型
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            StringValue typeArg = (StringValue)FormScript.nextArg(args);
            Element n79 = findElement(id);
            // The type text is passed unchanged to setInputType, and only for an InputField.
            if (n79 instanceof InputField) {
                ((InputField)n79).setInputType(typeArg.getValue());
            }
            break;
        case 41: //clearCmd
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            LinkItem m2 = findElement(id) instanceof LinkItem ? (LinkItem)findElement(id) : null;
            if (m2 != null)
                m2.setCommand(null);
            break;
        case 42: //inputNull
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            Element f3 = findElement(id);
            // Only an InputField holding text gives false. A missing element or one of another
            // type gives true.
            value = f3 instanceof InputField && !((InputField)f3).isEmpty() ? new BoolValue(false) : new BoolValue(true);
            break;
        case 46: //获取输入框的长度
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            Element formInput = findElement(id);
            if(formInput instanceof InputField){
                // Reports the configured maximum (maxLength), not what has been typed. setLen (47)
                // writes the maximum, and getInputSl (48) gives the typed length.
                int len = ((InputField)formInput).maxLength;
                value = new IntValue(len);
            }
            break;
        case 47: //设置允许输入的最大字符数长度
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            // The new length is read before the lookup, so both operands are consumed whatever the
            // target is.
            int inlen = ((IntValue)FormScript.nextArg(args)).getValue();
            Element formInput47 = findElement(id);
            if(formInput47 instanceof InputField){
                ((InputField)formInput47).maxLength = inlen;
                // Keeps the editor, when present, in step with the new maximum.
                if(((InputField)formInput47).editor != null)
                    ((InputField)formInput47).editor.setMaxSize(inlen);
            }
            break;
        case 48: //获取输入框当前输入字符数长度
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            Element formInput48 = findElement(id);
            if(formInput48 instanceof InputField){
                // Counts the characters currently in displayText, the same text that getIS (32)
                // returns.
                int len = ((InputField)formInput48).displayText.length();
                value = new IntValue(len);
            }
            break;
        case 49: //setName
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            Element node49 = findElement(id);
            // Only the name field changes, so later lookups must use the new name.
            if(node49 != null)
                node49.name = name;
            break;
        case 27: //getFocusName
            f = null;
            if (args.size() == 0)
                f = form;
            else {
                fname = ((StringValue)FormScript.nextArg(args)).getValue();
                f = form.findForm(fname);
            }
            // When the form or its focus is missing, the result is the literal text "null", not ""
            // as in getText or getOption.
            value = f != null && f.getFocus() != null ? new StringValue(f.getFocus().getName()) : new StringValue("null");
            break;
        case 53: //setEq
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            StringValue equip = (StringValue)FormScript.nextArg(args);
            LinkItem equipItem = findElement(id) instanceof LinkItem ? (LinkItem)findElement(id) : null;
            // Hands the equipment text to the LinkItem. setInput (54) returns it encoded through
            // encodeEquipment.
            if (equipItem != null)
                equipItem.setEquipment(equip.getValue());
            break;
        case 55: //getEq
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            b = ((BoolValue)FormScript.nextArg(args)).getValue();
            Element entry = findElement(id);
            // The editor is made if missing, then opened with the given flag.
            if (entry instanceof InputField) {
                ((InputField)entry).ensureEditor();
                ((InputField)entry).openEditor(form, b);
            }
            break;
        case 54: //setInput
            id = ((StringValue)FormScript.nextArg(args)).getValue();
            // Returns the encoded equipment of a LinkItem. Other targets yield null.
            LinkItem equipSource = findElement(id) instanceof LinkItem ? (LinkItem)findElement(id) : null;
            if (equipSource != null)
                value = new StringValue(equipSource.encodeEquipment());
            break;
        case 56: //setOption
            Form f8 = null;
            String extend = null;
            if (args.size() == 1) {
                f8 = form;
                extend = ((StringValue)FormScript.nextArg(args)).getValue();
            } else {
                name = ((StringValue)FormScript.nextArg(args)).getValue();
                f8 = form.findForm(name);
                extend = ((StringValue)FormScript.nextArg(args)).getValue();
            }
            // The named form is not null-checked. The tag set here is what getOption (81) returns,
            // and the form is flagged to run on show.
            f8.extraTag = extend;
            f8.runOnShow = true;
            Form.setActive(true);
            break;
        case 57: //setRun
            boolean b13 = false;
            Form f1a = null;
            if (args.size() == 1) {
                f1a = form;
                b13 = ((BoolValue)FormScript.nextArg(args)).getValue();
            } else {
                fname = ((StringValue)FormScript.nextArg(args)).getValue();
                f1a = form.findForm(fname);
                b13 = ((BoolValue)FormScript.nextArg(args)).getValue();
            }
            // Unlike setOption, the flag may be set false, yet Form.setActive(true) is called
            // either way.
            f1a.runOnShow = b13;
            Form.setActive(true);
            break;
        case 58: //setAlt
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            StringValue altText = (StringValue)FormScript.nextArg(args);
            LinkItem altItem = findElement(name) instanceof LinkItem ? (LinkItem)findElement(name) : null;
            if (altItem != null) {
                // The text "null" clears the label. LinkItem is tried first, then InputField.
                if (altText.getValue().equals("null"))
                    altItem.label = null;
                else
                    altItem.label = altText.getValue();
            } else {
                InputField altField = findElement(name) instanceof InputField ? (InputField)findElement(name) : null;
                if (altField != null) {
                    if (altText.getValue().equals("null"))
                        altField.label = null;
                    else
                        altField.label = altText.getValue();
                }
            }
            break;
        case 59: //setLKText
            Form f59 = null;
            if (args.size() == 1) {
                f59 = form;
            } else {
                String fname59 = ((StringValue)FormScript.nextArg(args)).getValue();
                f59 = form.findForm(fname59);
            }
            // Same one-operand convention as setTitle. The text is read only when the form is
            // found, and it becomes leftKeyText.
            if(f59 != null)
                f59.leftKeyText = ((StringValue)FormScript.nextArg(args)).getValue();
            break;
        case 60: //setRKText
            Form f60 = null;
            if (args.size() == 1) {
                f60 = form;
            } else {
                String fname60 = ((StringValue)FormScript.nextArg(args)).getValue();
                f60 = form.findForm(fname60);
            }
            // Mirrors setLKText but writes rightKeyText.
            if(f60 != null)
                f60.rightKeyText = ((StringValue)FormScript.nextArg(args)).getValue();
            break;
        case 61: //setFlash
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            String mode = ((StringValue)FormScript.nextArg(args)).getValue();
            Element node = findElement(name);
            if (node instanceof Cell) {
                // A mode of null or "null" clears the flash. Cell is tested before LinkItem, and a
                // Cell stores the mode in flash, a LinkItem in flashMode.
                if (mode == null || mode.equals("null"))
                    ((Cell)node).flash = null;
                else
                    ((Cell)node).flash = mode;
            } else if (node instanceof LinkItem) {
                if (mode == null || mode.equals("null"))
                    ((LinkItem)node).flashMode = null;
                else
                    ((LinkItem)node).flashMode = mode;
            }
            break;
        case 62: //switchLabel
            name = ((StringValue)FormScript.nextArg(args)).getValue();
            String whichLabel = ((StringValue)FormScript.nextArg(args)).getValue();
            Form f62 = form.findForm(name);
            // Passes the label text to selectIndex on the named form without a null check.
            // getFocusLabel (80) reads back the resulting selectedIndex.
            f62.selectIndex(whichLabel);
            break;
        case 63://setPanelStr
            Form f63 = null;
            if (args.size() == 1) { //当前窗口
                f63 = form;
            } else {
                String fname63 = ((StringValue)FormScript.nextArg(args)).getValue();
                f63 = form.findForm(fname63);
            }
            // The caption text is read only when the form is found.
            if(f63 != null){
                String panelstr = ((StringValue)FormScript.nextArg(args)).getValue();
                f63.setCaption(panelstr);
            }
            break;
        case 84://setFormMsg
            Form f84 = null;
            if (args.size() == 1){ //当前窗口
                f84 = form;
            }else {
                String fnameMsg = ((StringValue)FormScript.nextArg(args)).getValue();
                f84 = form.findForm(fnameMsg);
            }
            // Unlike its sibling setters, this reads the message even when the named form is
            // missing. The message text is stored, and the scroll offset and start time are reset
            // to 0 with it.
            String formMsg = ((StringValue)FormScript.nextArg(args)).getValue();
            if (f84 != null) {
                f84.message = formMsg;
                f84.messageScroll = 0;
                f84.messageStartTime = 0;
            }
            break;
        case 64://refreshForm
            Form f64 = null;
            // A getter-style operation: zero operands means the bound form. relayout runs only
            // when the form is found.
            if (args.size() == 0) { //当前窗口
                f64 = form;
            } else {
                String fname64 = ((StringValue)FormScript.nextArg(args)).getValue();
                f64 = form.findForm(fname64);
            }
            if(f64 != null)
                f64.relayout();
            break;
        case 65://setVisibleAll
            Form f65 = null;
            if (args.size() == 1) {
              f65 = form;
            } else {
              String fname65 = ((StringValue) FormScript.nextArg(args)).
                  getValue(); //窗口名
              f65 = form.findForm(fname65);
            }
            if (f65 != null) {
              // The visibility flag is read only when the form is found, then applied to all of
              // that form's items through setItemsVisible.
              boolean b65 = ( (BoolValue) FormScript.nextArg(args)).
                  getValue(); //控件是否可见
              f65.setItemsVisible(b65);
            }
            break;
        case 66://setSws
            String nameSws = ((StringValue) FormScript.nextArg(args)).getValue();
            Element itemNodeSws = findElement(nameSws);
            // The status text is read only for an InputField target. setSwv (67) follows the same
            // pattern for setSwitchValue.
            if (itemNodeSws != null && itemNodeSws instanceof InputField) {
                (((InputField) itemNodeSws)).setSwitchStatus( ( (StringValue)FormScript.nextArg(args)).getValue());
            }
            break;
        case 67://setSwv
            String nameSwv = ((StringValue) FormScript.nextArg(args)).getValue();
            Element itemNodeSwv = findElement(nameSwv);
            if (itemNodeSwv != null && itemNodeSwv instanceof InputField) {
                (((InputField) itemNodeSwv)).setSwitchValue( ( (StringValue)FormScript.nextArg(args)).getValue());
            }
            break;
        case 68://setPanelColor
            Form f68 = null;
            if (args.size() == 1) { //当前窗口
                f68 = form;
            } else {
                String fname68 = ((StringValue)FormScript.nextArg(args)).getValue();
                f68 = form.findForm(fname68);
            }
            // The color text is passed unparsed to setColor. setPanelColors (69) passes its text
            // to setColors in the same way.
            if(f68 != null)
                f68.setColor(((StringValue)FormScript.nextArg(args)).getValue());
            break;
        case 69://setPanelColors
            Form f69 = null;
            if (args.size() == 1) { //当前窗口
                f69 = form;
            } else {
                String fname69 = ((StringValue)FormScript.nextArg(args)).getValue();
                f69 = form.findForm(fname69);
            }
            if(f69 != null)
                f69.setColors(((StringValue)FormScript.nextArg(args)).getValue());
            break;
        case 74: //find
            String nFind = ((StringValue) FormScript.nextArg(args)).getValue();
            // Returns IntValue 1 or 0, not a BoolValue like existForm does.
            value = findElement(nFind) == null ? new IntValue(0) : new IntValue(1);
            break;
        case 75: //setKeyFbdSte
            Form f75 = null;
            if (args.size() == 1) { //当前窗口
                f75 = form;
            } else {
                String fname75 = ((StringValue)FormScript.nextArg(args)).getValue();
                f75 = form.findForm(fname75);
            }
            // The BoolValue goes to setKeyGated, and only when the form exists.
            if(f75 != null)
                f75.setKeyGated( ( (BoolValue)FormScript.nextArg(args)).getValue());
            break;
        case 76: //setUsableKey
            Form f76 = null;
            if (args.size() == 1) { //当前窗口
                f76 = form;
            } else {
                String fname76 = ((StringValue)FormScript.nextArg(args)).getValue();
                f76 = form.findForm(fname76);
            }
            // The text passed to setKeyCodes is read only when the form exists.
            if(f76 != null)
                f76.setKeyCodes(((StringValue)FormScript.nextArg(args)).getValue());
            break;
        case 77: //getFormName
            Form f77 = null;
            if (args.size() == 0) { //当前窗口
                f77 = form;
            } else {
                String fname77 = ((StringValue)FormScript.nextArg(args)).getValue();
                f77 = form.findForm(fname77);
            }
            // Returns the form's name, so with a dotted form name it confirms the form exists. An
            // unknown form leaves the result null.
            if(f77 != null)
                value = new StringValue(f77.name);
            break;
        case 78: //getBackForm
            Form f78 = null;
            if (args.size() == 0) { //当前窗口
                f78 = form;
            } else {
                String fname78 = ((StringValue)FormScript.nextArg(args)).getValue();
                f78 = form.findForm(fname78);
            }
            // The parent is cast to Form, so a parent that is some other kind of Node would throw
            // ClassCastException. A form with no parent gives null.
            if(f78 != null && f78.getParent() != null)
                value = new StringValue(((Form)f78.getParent()).name);
            break;
        case 81: //getOption
            Form f81 = null;
            if (args.size() == 0) {
                f81 = form;
            } else {
                String fname81 = ((StringValue)FormScript.nextArg(args)).getValue();
                f81 = form.findForm(fname81);
            }
            // Returns the extraTag stored by setOption (56). An unknown form gives "".
            value = f81 != null ? new StringValue(f81.extraTag) : new StringValue("");
            break;
        case 80: //getFocusLabel
            Form f80 = null;
            if (args.size() == 0) {
                f80 = form;
            } else {
                String fname80 = ((StringValue)FormScript.nextArg(args)).getValue();
                f80 = form.findForm(fname80);
            }
            // Reports selectedIndex as an int. An unknown form leaves the result null.
            if(f80 != null)
                value = new IntValue(f80.selectedIndex);
            break;
        case 82: //setMark
            String nSetMark = ((StringValue)FormScript.nextArg(args)).getValue();
            String mcolor = ((StringValue)FormScript.nextArg(args)).getValue();
            LinkItem mi82 = findElement(nSetMark) instanceof LinkItem ? (LinkItem)findElement(nSetMark) : null;
            // The mark text is passed to setMark on the LinkItem. removeMark (83) clears it with
            // setMark(null).
            if(mi82 != null)
                mi82.setMark(mcolor);
            break;
        case 83: //removeMark
            // clearMarks reads every remaining operand as an element name.
            value = clearMarks(args);
            break;
        case 50: //cancelAll
            // Takes no operands. clearAll returns null, so the result is null.
            value = clearAll();
            break;
        case 85: //hideUserPanel
            Form f85 = null;
            if (args.size() == 1) { //当前窗口
                f85 = form;
            } else {
                String fname85 = ((StringValue)FormScript.nextArg(args)).getValue();
                f85 = form.findForm(fname85);
            }
            // The flag text goes to setUpFlag only when the form is found. The one-operand
            // convention matches the other form-level setters.
            if(f85 != null)
                f85.setUpFlag(((StringValue)FormScript.nextArg(args)).getValue());
            break;
        }//end switch
        // Null here means either no result or a missing target. The switch gives callers nothing
        // to tell those two cases apart.
        return value;
    }

}
