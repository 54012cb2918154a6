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
 * and hooks and keys run snippets of statements against it, such as "s5()" or "cancelAll()".
 * Statements: "dim a[2][3]" (an array of zeros), "x = expr", "a[i][j] = expr",
 * "if expr ... else ... end", "while expr ... end", "return expr" and any expression, such as a
 * call; ";" may separate them. Expressions: decimal ints, "double-quoted" strings, true, false,
 * variables, a[i], calls f(x, y) and the operators of OperatorToken. A call goes to a function of
 * the script, else to the built-in of the dispatcher with that name in lower case. All variables
 * belong to the session, so one function sets what another reads. Functions of the script take
 * no parameters, and "&" and "|" evaluate both sides.
 */
public final class PlayerSession {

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

	/** value of the last expression statement, or of return. */
	private Value result;
	private boolean returning;

	/**
	 * Reads the functions of a script. Anything else outside a function is an error, reported
	 * like the other errors; the functions read before it stay.
	 */
	public void setScript(String source) {
		functions.clear();
		try {
			script = tokenize(source);
			toks = script;
			pos = 0;
			while (pos < toks.size()) {
				expect("function");
				String name = (String) toks.elementAt(pos++);
				expectOp("(");
				expectOp(")");
				functions.put(name, Integer.valueOf(pos));
				skip();
				expect("end");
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
	 * Runs a snippet of statements and gives the value of its last expression (or return), null
	 * when there is none. An error is reported and ends the snippet only.
	 */
	public Value call(String code) {
		Vector t = toks;
		int p = pos;
		Value r = null;
		try {
			toks = (Vector) snippets.get(code);
			if (toks == null) {
				toks = tokenize(code);
				snippets.put(code, toks);
			}
			pos = 0;
			result = null;
			block();
			if (!returning && pos < toks.size())
				throw new RuntimeException("unexpected " + toks.elementAt(pos));
			r = result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		returning = false;
		toks = t;
		pos = p;
		return r;
	}

	public void put(String name, Value v) {
		assign(name, v);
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
		if (args.size() == 0)
			return null;
		Object o = args.elementAt(0);
		args.removeElementAt(0);
		return o;
	}

	/** Splits text into tokens: Values for literals and operators, Strings for names and , [ ] ; */
	private static Vector tokenize(String s) {
		Vector v = new Vector();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int j = i + 1;
			if (c <= ' ') {
				i++;
				continue;
			}
			if (c >= '0' && c <= '9') {
				while (j < n && Character.isDigit(s.charAt(j)))
					j++;
				v.addElement(new IntValue(s.substring(i, j)));
			} else if (c == '"') {
				j = s.indexOf('"', j);
				if (j < 0)
					throw new RuntimeException("unclosed string");
				v.addElement(new StringValue(s.substring(i + 1, j++)));
			} else if (Character.isLetter(c) || c == '_') {
				// "#", and "*" right before "()", belong to a name: the hot keys * and # run s*() and s#().
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '#' || s.startsWith("*()", j)))
					j++;
				String w = s.substring(i, j);
				if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false"))
					v.addElement(new BoolValue(w));
				else
					v.addElement(w);
			} else if (c == ',' || c == '[' || c == ']' || c == ';') {
				v.addElement(String.valueOf(c));
			} else {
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

	/** Runs statements up to else, end or the end of the tokens. */
	private void block() {
		while (pos < toks.size() && !returning) {
			Object t = toks.elementAt(pos);
			if ("end".equals(t) || "else".equals(t))
				return;
			statement();
		}
	}

	private void statement() {
		Object t = toks.elementAt(pos);
		if (";".equals(t)) {
			pos++;
		} else if ("if".equals(t)) {
			pos++;
			if (truth(expr(1))) {
				block();
				if (returning)
					return;
				if (at("else")) {
					pos++;
					skip();
				}
			} else {
				skip();
				if (at("else")) {
					pos++;
					block();
					if (returning)
						return;
				}
			}
			expect("end");
		} else if ("while".equals(t)) {
			int cond = ++pos;
			while (truth(expr(1))) {
				block();
				if (returning)
					return;
				pos = cond;
			}
			skip();
			expect("end");
		} else if ("return".equals(t)) {
			pos++;
			result = pos < toks.size() && !at("end") && !at("else") && !at(";") ? expr(1) : null;
			returning = true;
		} else if ("dim".equals(t)) {
			pos++;
			String name = (String) toks.elementAt(pos++);
			Vector d = new Vector();
			while (at("[")) {
				pos++;
				d.addElement(expr(1));
				expect("]");
			}
			int[] dims = new int[d.size()];
			for (int k = 0; k < dims.length; k++)
				dims[k] = ((IntValue) d.elementAt(k)).getValue();
			assign(name, new ArrayValue(dims));
		} else if (t instanceof String && !(pos + 1 < toks.size() && isOp(toks.elementAt(pos + 1), 14))) {
			// name = expr, or name[i]... = expr
			String name = (String) t;
			pos++;
			ArrayValue a = null;
			int k = 0;
			while (at("[")) {
				a = (ArrayValue) (a == null ? var(name) : a.items[k]);
				pos++;
				k = ((IntValue) expr(1)).getValue();
				expect("]");
			}
			expectOp("=");
			Value v = expr(1);
			if (a == null)
				assign(name, v);
			else
				a.items[k] = v;
		} else {
			result = expr(1);
		}
	}

	/** Binary operators by precedence: | then & then comparisons, + -, and * / binding tightest. */
	private Value expr(int min) {
		Value left = unary();
		while (pos < toks.size() && toks.elementAt(pos) instanceof OperatorToken) {
			OperatorToken op = (OperatorToken) toks.elementAt(pos);
			int t = op.getType();
			int p = t == 13 ? 1 : t == 12 ? 2 : op.isRelational() ? 3 : t == 1 || t == 2 ? 4 : t == 3 || t == 4 ? 5 : 0;
			if (p == 0 || p < min)
				break;
			pos++;
			left = apply(t, left, expr(p + 1));
		}
		return left;
	}

	private Value apply(int t, Value a, Value b) {
		if (t == 12 || t == 13) {
			boolean x = truth(a), y = truth(b);
			return new BoolValue(t == 12 ? x && y : x || y);
		}
		if (a instanceof IntValue && b instanceof IntValue) {
			int x = ((IntValue) a).getValue(), y = ((IntValue) b).getValue();
			switch (t) {
			case 1: return new IntValue(x + y);
			case 2: return new IntValue(x - y);
			case 3: return new IntValue(x * y);
			case 4: return new IntValue(x / y);
			}
			return new BoolValue(compare(t, x < y ? -1 : x > y ? 1 : 0));
		}
		if (a == null || b == null)
			throw new RuntimeException("no value");
		if (t == 1)
			return new StringValue(a.asText() + b.asText());
		if (t >= 5 && t <= 10)
			return new BoolValue(compare(t, a.asText().compareTo(b.asText())));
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
		return c != 0;
	}

	private Value unary() {
		Object t = toks.elementAt(pos++);
		if (isOp(t, 14)) {
			Value v = expr(1);
			expectOp(")");
			return v;
		}
		if (isOp(t, 11))
			return new BoolValue(!truth(unary()));
		if (isOp(t, 2))
			return new IntValue(-((IntValue) unary()).getValue());
		if (t instanceof Value && !(t instanceof OperatorToken))
			return (Value) t;
		if (!(t instanceof String) || ",;[]".indexOf((String) t) >= 0)
			throw new RuntimeException("unexpected " + t);
		String name = (String) t;
		if (pos < toks.size() && isOp(toks.elementAt(pos), 14)) {
			pos++;
			Vector args = new Vector();
			while (!isOp(toks.elementAt(pos), 15)) {
				args.addElement(expr(1));
				if (at(","))
					pos++;
			}
			pos++;
			return invoke(name, args);
		}
		Value v = var(name);
		while (at("[")) {
			pos++;
			v = ((ArrayValue) v).items[((IntValue) expr(1)).getValue()];
			expect("]");
		}
		return v;
	}

	/** Calls a function of the script, else the built-in of that name. */
	private Value invoke(String name, Vector args) {
		Integer body = (Integer) functions.get(name);
		if (body != null) {
			Vector t = toks;
			int p = pos;
			toks = script;
			pos = body.intValue();
			block();
			Value r = returning ? result : null;
			returning = false;
			toks = t;
			pos = p;
			return r;
		}
		int op = -1;
		try {
			op = CommandDispatcher.opcodeOf(name.toLowerCase());
		} catch (NumberFormatException e) {
		}
		if (op < 0 || op >= CommandDispatcher.opNames.length / 2 || dispatcher == null)
			throw new RuntimeException("unknown function " + name);
		return dispatcher.execute(this, args, op);
	}

	private Value var(String name) {
		Value v = lookup(name);
		if (v == null)
			throw new RuntimeException("undefined " + name);
		return v;
	}

	private static boolean truth(Value v) {
		if (!(v instanceof BoolValue))
			throw new RuntimeException("not a boolean: " + (v == null ? null : v.asText()));
		return ((BoolValue) v).getValue();
	}

	/** Moves to the else or end that closes the current block, over nested if and while. */
	private void skip() {
		int depth = 0;
		for (; pos < toks.size(); pos++) {
			Object t = toks.elementAt(pos);
			if ("if".equals(t) || "while".equals(t))
				depth++;
			else if ("end".equals(t) && depth-- == 0 || "else".equals(t) && depth == 0)
				return;
		}
	}

	private boolean at(String s) {
		return pos < toks.size() && s.equals(toks.elementAt(pos));
	}

	private static boolean isOp(Object t, int type) {
		return t instanceof OperatorToken && ((OperatorToken) t).getType() == type;
	}

	private void expect(String s) {
		if (!at(s))
			throw new RuntimeException(s + " expected");
		pos++;
	}

	private void expectOp(String symbol) {
		if (pos >= toks.size() || !isOp(toks.elementAt(pos), new OperatorToken(symbol).getType()))
			throw new RuntimeException(symbol + " expected");
		pos++;
	}
}
