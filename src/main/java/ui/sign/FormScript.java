/*
 * Tokenizes and interprets a small form script. setScript records where each function body starts
 * in the script's token list. call and run tokenize a snippet once, cache it, and evaluate its
 * statements by recursive descent over the shared toks/pos cursor. A call to a script function, or
 * a nested snippet, saves and restores that cursor, so a built-in can run script while another
 * snippet is mid-evaluation. All snippets and functions share one variable table, and built-ins
 * reach the dispatcher, which must be set before a snippet calls one or the call ends as an error.
 */
package ui.sign;

import java.util.Hashtable;
import java.util.Vector;

import calc.value.ArrayValue;
import calc.value.BoolValue;
import calc.value.IntValue;
import calc.value.OperatorToken;
import calc.value.StringValue;
import calc.value.Value;
import ui.CommandDispatcher;

/**
 * Runs the script of one form. The script (the text of the form's "s" element) holds functions:
 *
 *   function name() statements end
 *
 * and the form's hooks and keys run snippets of statements against it, such as "s5()",
 * "cancelAll()" or "action(\"g:talk\")". A statement is "dim a(2, 3)" (an array of zeros) or an
 * expression, mostly a call; statements follow one another with white space between them.
 * Expressions: decimal ints, "double-quoted" strings, true and false, variables, an element of an
 * array a(i, j), calls f(x, y), parentheses and the operators of OperatorToken. From the loosest:
 * |, &, a leading !, the comparisons > < = >= <= <>, + and -, * and /, a leading -. Comparisons of
 * two ints compare numbers, others compare the texts; + joins the texts unless both sides are ints.
 * A call goes to a function of the script, else to the built-in of the dispatcher with that name
 * in lower case. Functions of the script take no arguments and give no value. Variables belong to
 * the session (the built-in def sets them, and so does the form with put), so one function sets
 * what another reads. An error ends the snippet that met it and is reported with its stack trace.
 */
public final class FormScript {

	/** variables of the session: name -> Value. */
	private Hashtable vars = new Hashtable();

	/** functions of the script: name -> Integer, the token index of the body. */
	private Hashtable functions = new Hashtable();

	/** snippets already split into tokens: code -> Vector. */
	private Hashtable snippets = new Hashtable();

	/** tokens of the script. */
	private Vector script = new Vector();

	private CommandDispatcher dispatcher;

	/** tokens and position being run. */
	private Vector toks;
	private int pos;

	/**
	 * Reads the functions of a script. Anything else outside a function is an error, reported
	 * like the other errors; the functions read before it stay.
	 */
	public void setScript(String source) {
		// Old entries go first, since their indexes point into the token list replaced below.
		functions.clear();
		try {
			script = tokenize(source);
			toks = script;
			pos = 0;
			// Bodies are skipped, not run: only the index after "()" is kept, and pos walks to the
			// first bare name end, so a body cannot use end as a name.
			while (pos < toks.size()) {
				expect("function");
				String name = name();
				expectOp(14);
				expectOp(15);
				functions.put(name, Integer.valueOf(pos));
				// at("end") throws once the tokens run out, so an unterminated function is
				// reported instead of looping.
				while (!at("end"))
					pos++;
				pos++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		toks = null;
	}

	public void setDispatcher(CommandDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/** Runs a snippet of statements. */
	public void run(String code) {
		call(code);
	}

	/**
	 * Runs a snippet of statements and gives the value of its last one, null when that gives
	 * none. An error is reported and ends the snippet only.
	 */
	public Value call(String code) {
		// The enclosing cursor is saved and restored on both success and error, so a built-in that
		// runs a snippet hands control back to the right token.
		Vector t = toks;
		int p = pos;
		Value r = null;
		try {
			// The cache is keyed by exact text, so "s5()" and "s5( )" are tokenized separately.
			toks = (Vector) snippets.get(code);
			if (toks == null) {
				toks = tokenize(code);
				snippets.put(code, toks);
			}
			pos = 0;
			// Each statement's value replaces the last; dim gives null.
			while (pos < toks.size())
				r = statement();
		} catch (Exception e) {
			e.printStackTrace();
			r = null;
		}
		toks = t;
		pos = p;
		return r;
	}

	/** Sets a variable; a null value leaves it undefined. */
	public void assign(String name, Value v) {
		if (v == null)
			vars.remove(name);
		else
			vars.put(name, v);
	}

	/** The value of a variable, null when it is not defined. */
	public Value lookup(String name) {
		return (Value) vars.get(name);
	}

	/** Takes the next argument of a built-in, null when none is left. */
	public static Object nextArg(Vector args) {
		// Consumes from the front of the Vector, so a built-in reads its arguments in order and
		// the caller's Vector shrinks.
		if (args.size() == 0)
			return null;
		Object o = args.elementAt(0);
		args.removeElementAt(0);
		return o;
	}

	/**
	 * Splits text into tokens: Values for literals and operators, Strings for names and ",". A
	 * name may hold "#", and "*" right before "()": the hot keys * and # run s*() and s#().
	 */
	private static Vector tokenize(String s) {
		Vector v = new Vector();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int j = i + 1;
			// Every char up to space, including tabs and newlines, only separates tokens.
			if (c <= ' ') {
				i++;
				continue;
			}
			// Digits only; a minus sign becomes an operator token and is applied at level 7.
			if (c >= '0' && c <= '9') {
				while (j < n && s.charAt(j) >= '0' && s.charAt(j) <= '9')
					j++;
				v.addElement(new IntValue(s.substring(i, j)));
			} else if (c == '"') {
				// No escapes: the string ends at the next quote, and j++ steps past it, so
				// action("g:talk") gives the text g:talk and resumes at ")".
				j = s.indexOf('"', j);
				if (j < 0)
					throw new RuntimeException("unclosed string");
				v.addElement(new StringValue(s.substring(i + 1, j++)));
			} else if (Character.isLetter(c) || c == '_') {
				// For "s*()", the test startsWith("*()", 1) takes the star into the name, giving
				// the name "s*" and then the ( and ) tokens; "s#()" gives "s#".
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '#' || s.startsWith("*()", j)))
					j++;
				String w = s.substring(i, j);
				// True and false in any case become BoolValues; every other word stays a name
				// String, including dim, function and end.
				if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false"))
					v.addElement(new BoolValue(w));
				else
					v.addElement(w);
			} else if (c == ',') {
				v.addElement(",");
			} else {
				// The only two-char operators are >=, <= and <>; any other char goes alone to
				// OperatorToken, and type 0 there means no operator.
				if (j < n && (c == '<' || c == '>') && (s.charAt(j) == '=' || c == '<' && s.charAt(j) == '>'))
					j++;
				OperatorToken op = new OperatorToken(s.substring(i, j));
				if (op.getType() == 0)
					throw new RuntimeException("bad character " + c);
				v.addElement(op);
			}
			i = j;
		}
		return v;
	}

	/** Runs one statement and gives its value. */
	private Value statement() {
		// Sizes are full expressions but must give ints; the new zero array replaces any variable
		// of that name.
		if (at("dim")) {
			pos++;
			String name = name();
			expectOp(14);
			Vector d = arguments();
			int[] dims = new int[d.size()];
			for (int k = 0; k < dims.length; k++)
				dims[k] = number(d.elementAt(k));
			assign(name, new ArrayValue(dims));
			return null;
		}
		return expr(1);
	}

	/**
	 * An expression whose binary operators bind at least as tight as level: 1 |, 2 &, 3 a leading
	 * !, 4 comparisons, 5 + -, 6 * /, 7 a leading -.
	 */
	private Value expr(int level) {
		// For "-2*3", level 6 asks level 7, which negates 2 to -2, and the loop then gives -6;
		// "--2" recurses to 2.
		if (level == 7) {
			if (isOp(peek(), 2)) {
				pos++;
				return new IntValue(-number(expr(7)));
			}
			return primary();
		}
		// ! covers a whole comparison: "!a = b" is !(a = b), because expr(3) descends to level 4
		// first.
		if (level == 3 && isOp(peek(), 11)) {
			pos++;
			return new BoolValue(!truth(expr(3)));
		}
		// The loop makes operators left-associative: "8 - 3 - 2" is (8 - 3) - 2 = 3.
		Value left = expr(level + 1);
		// The loop stops at the end of the tokens and at any operator of another level, such as a
		// closing bracket.
		while (peek() instanceof OperatorToken && level(((OperatorToken) peek())) == level) {
			int t = ((OperatorToken) toks.elementAt(pos++)).getType();
			left = apply(t, left, expr(level + 1));
		}
		return left;
	}

	private static int level(OperatorToken op) {
		int t = op.getType();
		if (t == 13)
			return 1;
		if (t == 12)
			return 2;
		if (op.isRelational())
			return 4;
		if (t == 1 || t == 2)
			return 5;
		if (t == 3 || t == 4)
			return 6;
		return 0;
	}

	private Value apply(int t, Value a, Value b) {
		// No short-circuit: both sides were already evaluated, and both must be booleans.
		if (t == 12 || t == 13) {
			boolean x = truth(a), y = truth(b);
			return new BoolValue(t == 12 ? x && y : x || y);
		}
		if (a == null || b == null)
			throw new RuntimeException("no value");
		// Int arithmetic wraps on overflow, and division by zero throws ArithmeticException, which
		// call reports as an error.
		if (a instanceof IntValue && b instanceof IntValue) {
			int x = ((IntValue) a).getValue(), y = ((IntValue) b).getValue();
			switch (t) {
			case 1: return new IntValue(x + y);
			case 2: return new IntValue(x - y);
			case 3: return new IntValue(x * y);
			case 4: return new IntValue(x / y);
			}
			// Here t is a comparison: "3 <= 5" gives c = -1 and compare(9, -1) is true.
			return new BoolValue(compare(t, x < y ? -1 : x > y ? 1 : 0));
		}
		// + with any non-int side joins the asText of both sides.
		if (t == 1)
			return new StringValue(a.asText() + b.asText());
		// Texts compare lexically, so "10" < "9" is true.
		if (t >= 5)
			return new BoolValue(compare(t, a.asText().compareTo(b.asText())));
		// -, * and / on non-ints are errors.
		throw new RuntimeException("not a number: " + a.asText() + " " + b.asText());
	}

	private static boolean compare(int t, int c) {
		switch (t) {
		case 5: return c > 0;
		case 6: return c < 0;
		case 7: return c == 0;
		case 8: return c >= 0;
		case 9: return c <= 0;
		}
		// The remaining relational type, <>, is true on any difference.
		return c != 0;
	}

	/** A literal, a bracketed expression, a variable, an element of an array or a call. */
	private Value primary() {
		Object t = peek();
		if (t == null)
			throw new RuntimeException("unexpected end");
		pos++;
		if (isOp(t, 14)) {
			Value v = expr(1);
			expectOp(15);
			return v;
		}
		// OperatorToken is also a Value, so it is excluded here and a stray operator falls to the
		// error below.
		if (t instanceof Value && !(t instanceof OperatorToken))
			return (Value) t;
		if (!(t instanceof String) || t.equals(","))
			throw new RuntimeException("unexpected " + (t instanceof Value ? ((Value) t).asText() : t));
		String name = (String) t;
		// A name without a bracket reads a variable, and an undefined one is an error.
		if (!isOp(peek(), 14))
			return var(name);
		pos++;
		Vector args = arguments();
		Value v = lookup(name);
		// An array variable wins over a function of the same name. Each index steps one level into
		// items, so a(1, 2) is items[1] and then its items[2]. A bad index, or one index too many,
		// ends the snippet as an error.
		if (v instanceof ArrayValue) {
			for (int k = 0; k < args.size(); k++)
				v = ((ArrayValue) v).items[number(args.elementAt(k))];
			return v;
		}
		return invoke(name, args);
	}

	/** The values up to the closing bracket, separated by commas. */
	private Vector arguments() {
		Vector args = new Vector();
		// "f()" gives an empty list; otherwise arguments are full expressions separated by ","
		// tokens.
		if (isOp(peek(), 15)) {
			pos++;
			return args;
		}
		while (true) {
			args.addElement(expr(1));
			if (at(","))
				pos++;
			else {
				expectOp(15);
				return args;
			}
		}
	}

	/** Calls a function of the script, else the built-in of that name. */
	private Value invoke(String name, Vector args) {
		Integer body = (Integer) functions.get(name);
		if (body != null) {
			if (args.size() > 0)
				throw new RuntimeException(name + " takes no arguments");
			// The cursor switches to the script's tokens at the body start and runs until end,
			// then the caller's cursor returns; a function calling another nests the same way.
			Vector t = toks;
			int p = pos;
			toks = script;
			pos = body.intValue();
			while (!at("end"))
				statement();
			toks = t;
			pos = p;
			return null;
		}
		int op = -1;
		try {
			// Lower-casing makes cancelAll and CANCELALL the same built-in; a
			// NumberFormatException from opcodeOf counts as unknown.
			op = CommandDispatcher.opcodeOf(name.toLowerCase());
		} catch (NumberFormatException e) {
		}
		if (op < 0)
			throw new RuntimeException("unknown function " + name);
		// The dispatcher gets this script, the argument values in order and the opcode; its result
		// becomes the value of the call.
		return dispatcher.execute(this, args, op);
	}

	private Value var(String name) {
		Value v = lookup(name);
		if (v == null)
			throw new RuntimeException("undefined " + name);
		return v;
	}

	private static int number(Object v) {
		if (!(v instanceof IntValue))
			throw new RuntimeException("not a number: " + (v == null ? null : ((Value) v).asText()));
		return ((IntValue) v).getValue();
	}

	private static boolean truth(Value v) {
		if (!(v instanceof BoolValue))
			throw new RuntimeException("not a boolean: " + (v == null ? null : v.asText()));
		return ((BoolValue) v).getValue();
	}

	private Object peek() {
		return pos < toks.size() ? toks.elementAt(pos) : null;
	}

	private boolean at(String s) {
		// Running out of tokens is an error only while looking for end; for other words at just
		// answers false.
		if (pos >= toks.size() && s.equals("end"))
			throw new RuntimeException("end expected");
		return s.equals(peek());
	}

	private static boolean isOp(Object t, int type) {
		return t instanceof OperatorToken && ((OperatorToken) t).getType() == type;
	}

	private String name() {
		Object t = peek();
		// "," is kept as a String token, so it is refused as a name.
		if (!(t instanceof String) || t.equals(","))
			throw new RuntimeException("name expected");
		pos++;
		return (String) t;
	}

	private void expect(String s) {
		if (!at(s))
			throw new RuntimeException(s + " expected");
		pos++;
	}

	private void expectOp(int type) {
		if (!isOp(peek(), type))
			throw new RuntimeException((type == 14 ? "(" : ")") + " expected");
		pos++;
	}
}
