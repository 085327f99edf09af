/*
 * Compiles MoLang-style source text into nested lambdas with a recursive-descent parser and
 * evaluates them against a mutable context. compile trims the source, returns a shared cached
 * result when one exists, and otherwise parses through levels of rising precedence: assignment,
 * ternary, ||, &&, equality, relational, additive, multiplicative, unary, primary. Each binary
 * level loops, so operators of equal precedence group left to right. Parse failures are caught in
 * compile and cached as a constant zero. The static cache is shared across threads, while each Ctx
 * carries its own query fields and a HashMap of assigned variables that assignments write and
 * unknown identifiers read.
 */
package cn.lanvovik.maid_cute_activity.ysm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A small MoLang expression evaluator: arithmetic, unary minus/not, comparisons, &&/||, ternaries,
 * assignments, a handful of math functions, and a few query values. Parsing is recursive descent into
 * composed {@link Expr} lambdas; compiled expressions are cached by source string.
 */
public final class YsmMolang {

    /** A compiled expression: evaluate against a mutable {@link Ctx} (also the place temp variables live). */
    public interface Expr {
        /**
         * Results are plain doubles; comparisons and logic yield 1.0 or 0.0, and any nonzero value
         * counts as true wherever a condition is tested.
         */
        double eval(Ctx ctx);
    }

    /** Mutable evaluation context, including the temp variables set by assignments. */
    public static final class Ctx {
        /**
         * Filled by assignment expressions and read by every identifier that variable() does not
         * map to a field; a name never assigned reads as 0.0.
         */
        public final Map<String, Double> vars = new HashMap<>();
        public double animTime;      // q.anim_time / query.anim_time
        /**
         * Defaults of 20 for health, maxHealth and foodLevel mean those queries read 20 until a
         * caller sets them; the other fields start at 0.
         */
        public double health = 20;
        public double maxHealth = 20;
        public double hurtTime;
        public double inWater;       // query.is_in_water
        public double inWaterOrRain; // query.is_in_water_or_rain
        public double sitting;       // tlm.is_sitting
        public double headPitch;     // query.head_x_rotation
        public double headYaw;       // query.head_y_rotation
        public double foodLevel = 20;

        /**
         * Clears only the assigned variables; the query fields keep their current values.
         */
        public void resetVars() {
            vars.clear();
        }
    }

    /**
     * Keyed by the trimmed source, so "1+2" and " 1+2 " share one entry; failed parses are stored
     * as ZERO, so a malformed string is parsed only once. Entries are never removed.
     */
    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Expr ZERO = ctx -> 0.0;

    private YsmMolang() {
    }

    public static Expr compile(String source) {
        // Null and whitespace-only sources return ZERO directly and are not cached.
        if (source == null) return ZERO;
        String trimmed = source.trim();
        if (trimmed.isEmpty()) return ZERO;
        Expr cached = CACHE.get(trimmed);
        if (cached != null) return cached;
        Expr expr;
        try {
            // parseAll does not require the whole string to be consumed, so trailing text is
            // dropped: "1 2" compiles to the constant 1.
            expr = new Parser(trimmed).parseAll();
        } catch (RuntimeException ignored) {
            expr = ZERO; // a malformed expression degrades to constant 0
        }
        CACHE.put(trimmed, expr);
        return expr;
    }

    /** Compile (cached) and evaluate {@code source} in one call. */
    public static double eval(String source, Ctx ctx) {
        // compile already absorbs parse errors; this catch covers exceptions thrown during
        // evaluation itself, returning 0.0 in their place.
        try {
            return compile(source).eval(ctx);
        } catch (RuntimeException ignored) {
            return 0.0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Parser
    // ---------------------------------------------------------------------------------------------
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Expr parseAll() {
            Expr first = parseAssign();
            skipWs();
            // With no ';' after the first statement the single expression is returned as is.
            if (i >= s.length() || s.charAt(i) != ';') return first;
            // statement sequence — the value of the last statement is the result
            Expr last = first;
            while (true) {
                skipWs();
                if (i >= s.length() || s.charAt(i) != ';') break;
                i++;
                skipWs();
                // A trailing ';' ends the loop at end of input, so "1;" still yields 1.
                if (i >= s.length()) break;
                last = parseAssign();
            }
            return last;
        }

        /**
         * Looks ahead for an identifier followed by a single '='. "a == b" fails the check because
         * the next character is also '=', and "a <= b" fails because '<' follows the name.
         * Recursing into parseAssign for the value makes assignment right-associative: "a = b = 2"
         * stores 2 in both.
         */
        private Expr parseAssign() {
            int save = i;
            skipWs();
            if (i < s.length() && isIdentStart(s.charAt(i))) {
                String name = readIdent();
                skipWs();
                if (i < s.length() && s.charAt(i) == '=' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')) {
                    i++;
                    Expr value = parseAssign();
                    return ctx -> {
                        double v = value.eval(ctx);
                        ctx.vars.put(name, v);
                        return v;
                    };
                }
            }
            // readIdent has already consumed the name, so the position is restored for
            // parseTernary to reread it as a variable or function call.
            i = save;
            return parseTernary();
        }

        private Expr parseTernary() {
            Expr cond = parseOr();
            skipWs();
            if (i < s.length() && s.charAt(i) == '?') {
                i++;
                // Branches are parsed at assignment level, so "c ? 1 : d ? 2 : 3" nests to the
                // right and a branch may itself assign a variable.
                Expr a = parseAssign();
                skipWs();
                // Without ':' this is a binary conditional, which yields 0 when the condition is 0.
                Expr b = match(":") ? parseAssign() : ZERO;
                // Only the chosen branch is evaluated, so an assignment in the other branch leaves
                // ctx.vars untouched.
                return ctx -> cond.eval(ctx) != 0 ? a.eval(ctx) : b.eval(ctx);
            }
            return cond;
        }

        private Expr parseOr() {
            Expr left = parseAnd();
            while (true) {
                skipWs();
                if (match("||")) {
                    Expr right = parseAnd();
                    final Expr l = left;
                    // Java's || short-circuits, so right is not evaluated when left is nonzero;
                    // the result is normalised to 1.0 or 0.0.
                    left = ctx -> (l.eval(ctx) != 0 || right.eval(ctx) != 0) ? 1.0 : 0.0;
                } else return left;
            }
        }

        private Expr parseAnd() {
            Expr left = parseEquality();
            while (true) {
                skipWs();
                if (match("&&")) {
                    Expr right = parseEquality();
                    final Expr l = left;
                    // Short-circuits like ||: right is skipped when left is 0.
                    left = ctx -> (l.eval(ctx) != 0 && right.eval(ctx) != 0) ? 1.0 : 0.0;
                } else return left;
            }
        }

        private Expr parseEquality() {
            Expr left = parseRelational();
            while (true) {
                skipWs();
                if (match("==")) {
                    Expr right = parseRelational();
                    final Expr l = left;
                    // Exact double comparison; NaN never equals anything, so "x == x" gives 0 when
                    // x is NaN.
                    left = ctx -> l.eval(ctx) == right.eval(ctx) ? 1.0 : 0.0;
                } else if (match("!=")) {
                    Expr right = parseRelational();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) != right.eval(ctx) ? 1.0 : 0.0;
                } else return left;
            }
        }

        private Expr parseRelational() {
            Expr left = parseAdditive();
            while (true) {
                skipWs();
                // Two-character operators are tried before the single '<' and '>', otherwise "a <=
                // b" would parse as a < (=b), where '=' is skipped as an unknown token.
                if (match("<=")) {
                    Expr right = parseAdditive();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) <= right.eval(ctx) ? 1.0 : 0.0;
                } else if (match(">=")) {
                    Expr right = parseAdditive();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) >= right.eval(ctx) ? 1.0 : 0.0;
                } else if (i < s.length() && s.charAt(i) == '<') {
                    i++;
                    Expr right = parseAdditive();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) < right.eval(ctx) ? 1.0 : 0.0;
                } else if (i < s.length() && s.charAt(i) == '>') {
                    i++;
                    Expr right = parseAdditive();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) > right.eval(ctx) ? 1.0 : 0.0;
                } else return left;
            }
        }

        private Expr parseAdditive() {
            Expr left = parseMultiplicative();
            while (true) {
                skipWs();
                if (i < s.length() && s.charAt(i) == '+') {
                    i++;
                    Expr right = parseMultiplicative();
                    final Expr l = left;
                    // Left-associative through the loop: "5 - 2 - 1" builds (5 - 2) - 1 = 2.
                    left = ctx -> l.eval(ctx) + right.eval(ctx);
                } else if (i < s.length() && s.charAt(i) == '-') {
                    i++;
                    Expr right = parseMultiplicative();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) - right.eval(ctx);
                } else return left;
            }
        }

        private Expr parseMultiplicative() {
            Expr left = parseUnary();
            while (true) {
                skipWs();
                if (i < s.length() && s.charAt(i) == '*') {
                    i++;
                    Expr right = parseUnary();
                    final Expr l = left;
                    left = ctx -> l.eval(ctx) * right.eval(ctx);
                } else if (i < s.length() && s.charAt(i) == '/') {
                    i++;
                    Expr right = parseUnary();
                    final Expr l = left;
                    left = ctx -> {
                        // The divisor is evaluated before the dividend, which matters when both
                        // sides contain assignments.
                        double d = right.eval(ctx);
                        // division by zero yields 0 rather than ±Infinity
                        return d == 0 ? 0.0 : l.eval(ctx) / d;
                    };
                } else if (i < s.length() && s.charAt(i) == '%') {
                    i++;
                    Expr right = parseUnary();
                    final Expr l = left;
                    left = ctx -> {
                        double d = right.eval(ctx);
                        // Modulo uses Java's % on doubles, so the sign follows the dividend: -7 %
                        // 3 = -1; a zero divisor gives 0.
                        return d == 0 ? 0.0 : l.eval(ctx) % d;
                    };
                } else return left;
            }
        }

        /**
         * Prefix operators recurse into themselves and bind tighter than '*': "--3" = 3, "!0" = 1,
         * "!5" = 0, and "-2 * 3" = (-2) * 3.
         */
        private Expr parseUnary() {
            skipWs();
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
                Expr e = parseUnary();
                return ctx -> -e.eval(ctx);
            }
            if (i < s.length() && s.charAt(i) == '!') {
                i++;
                Expr e = parseUnary();
                return ctx -> e.eval(ctx) == 0 ? 1.0 : 0.0;
            }
            if (i < s.length() && s.charAt(i) == '+') {
                i++;
                return parseUnary();
            }
            return parsePrimary();
        }

        private Expr parsePrimary() {
            skipWs();
            // Running out of input yields ZERO, so an incomplete "1 +" compiles to 1 + 0 = 1.
            if (i >= s.length()) return ZERO;
            char c = s.charAt(i);
            if (c == '(') {
                i++;
                // Parentheses re-enter parseAll, so a bracket may hold a ';' sequence; a missing
                // ')' throws and compile caches ZERO for the whole source.
                Expr e = parseAll();
                skipWs();
                expect(')');
                return e;
            }
            // A leading '.' starts a number, so ".5" reads as 0.5.
            if (isDigit(c) || c == '.') {
                double v = parseNumber();
                return constant(v);
            }
            if (isIdentStart(c)) {
                String name = readIdent();
                skipWs();
                // Whitespace may separate a name from '(' and still make a call: "max (1, 2)".
                if (i < s.length() && s.charAt(i) == '(') {
                    i++;
                    List<Expr> args = new ArrayList<>();
                    skipWs();
                    if (i < s.length() && s.charAt(i) == ')') {
                        i++;
                    } else {
                        while (true) {
                            // each argument is a single expression; `,` separates arguments
                            args.add(parseAssign());
                            skipWs();
                            if (i < s.length() && s.charAt(i) == ',') i++;
                            else break;
                        }
                        expect(')');
                    }
                    return function(name, args);
                }
                // Because identifiers may contain dots, "q.anim_time" arrives here as one name.
                return variable(name);
            }
            // unknown token — skip it to avoid spinning
            i++;
            return ZERO;
        }

        private Expr constant(double v) {
            return ctx -> v;
        }

        private Expr variable(String name) {
            switch (name) {
                // Short "q." and long "query." prefixes map to the same field; the "ysm." names
                // below reuse the head rotation fields.
                case "q.anim_time", "query.anim_time":
                    return ctx -> ctx.animTime;
                case "q.health", "query.health":
                    return ctx -> ctx.health;
                case "q.max_health", "query.max_health":
                    return ctx -> ctx.maxHealth;
                case "q.hurt_time", "query.hurt_time":
                    return ctx -> ctx.hurtTime;
                case "q.is_in_water", "query.is_in_water":
                    return ctx -> ctx.inWater;
                case "q.is_in_water_or_rain", "query.is_in_water_or_rain":
                    return ctx -> ctx.inWaterOrRain;
                case "q.head_x_rotation", "query.head_x_rotation":
                    return ctx -> ctx.headPitch;
                case "q.head_y_rotation", "query.head_y_rotation":
                    return ctx -> ctx.headYaw;
                case "tlm.is_sitting":
                    return ctx -> ctx.sitting;
                case "ysm.head_yaw":
                    return ctx -> ctx.headYaw;
                case "ysm.head_pitch":
                    return ctx -> ctx.headPitch;
                case "ysm.food_level":
                    return ctx -> ctx.foodLevel;
                default:
                    // Any other name, including unrecognised dotted queries, falls through to the
                    // variables map.
                    return ctx -> ctx.vars.getOrDefault(name, 0.0);
            }
        }

        private Expr function(String raw, List<Expr> args) {
            // Stripping the "math." prefix makes "math.sin" and "sin" the same function.
            String name = raw.startsWith("math.") ? raw.substring(5) : raw;
            return switch (name) {
                // Trigonometric functions take degrees and inverse ones return degrees: sin(90) =
                // 1, asin(1) = 90.
                case "sin" -> ctx -> Math.sin(Math.toRadians(arg(args, 0, ctx)));
                case "cos" -> ctx -> Math.cos(Math.toRadians(arg(args, 0, ctx)));
                case "asin" -> ctx -> Math.toDegrees(Math.asin(arg(args, 0, ctx)));
                case "acos" -> ctx -> Math.toDegrees(Math.acos(arg(args, 0, ctx)));
                case "tan" -> ctx -> Math.tan(Math.toRadians(arg(args, 0, ctx)));
                case "atan" -> ctx -> Math.toDegrees(Math.atan(arg(args, 0, ctx)));
                case "abs" -> ctx -> Math.abs(arg(args, 0, ctx));
                case "floor" -> ctx -> Math.floor(arg(args, 0, ctx));
                case "ceil" -> ctx -> Math.ceil(arg(args, 0, ctx));
                // Math.round returns a long widened to double and rounds halves upward: round(2.5)
                // = 3, round(-2.5) = -2.
                case "round" -> ctx -> Math.round(arg(args, 0, ctx));
                // The cast to long truncates toward zero: trunc(-2.7) = -2.
                case "trunc" -> ctx -> (double) (long) arg(args, 0, ctx);
                // Negative inputs to sqrt are raised to 0, and ln inputs are raised to 1e-9, so
                // neither returns NaN for a negative argument.
                case "sqrt" -> ctx -> Math.sqrt(Math.max(0, arg(args, 0, ctx)));
                case "exp" -> ctx -> Math.exp(arg(args, 0, ctx));
                case "ln" -> ctx -> Math.log(Math.max(1e-9, arg(args, 0, ctx)));
                case "pow" -> ctx -> Math.pow(arg(args, 0, ctx), arg(args, 1, ctx));
                case "min" -> ctx -> Math.min(arg(args, 0, ctx), arg(args, 1, ctx));
                case "max" -> ctx -> Math.max(arg(args, 0, ctx), arg(args, 1, ctx));
                case "mod" -> ctx -> {
                    double y = arg(args, 1, ctx);
                    return y == 0 ? 0.0 : arg(args, 0, ctx) % y;
                };
                case "clamp" -> ctx -> {
                    double v = arg(args, 0, ctx);
                    double lo = arg(args, 1, ctx);
                    double hi = arg(args, 2, ctx);
                    // Reversed bounds are swapped, so clamp(15, 10, 0) = 10 just like clamp(15, 0,
                    // 10).
                    if (lo > hi) {
                        double t = lo;
                        lo = hi;
                        hi = t;
                    }
                    return v < lo ? lo : (v > hi ? hi : v);
                };
                case "lerp" -> ctx -> {
                    double a = arg(args, 0, ctx), b = arg(args, 1, ctx), t = arg(args, 2, ctx);
                    return a + (b - a) * t;
                };
                // lerp_rotate is approximated by returning its first argument
                case "lerp_rotate" -> ctx -> arg(args, 0, ctx);
                // Draws a double in [min, max); with the arguments reversed the value lies in
                // (max, min] instead.
                case "random" -> ctx -> randomBetween(arg(args, 0, ctx), arg(args, 1, ctx));
                case "die_roll" -> ctx -> {
                    // The count is truncated to int; a count of 0 or less skips the loop and
                    // returns 0.
                    int n = (int) arg(args, 0, ctx);
                    double lo = arg(args, 1, ctx), hi = arg(args, 2, ctx);
                    double sum = 0;
                    for (int k = 0; k < n; k++) sum += randomBetween(lo, hi);
                    return sum;
                };
                case "die_roll_integer" -> ctx -> {
                    int n = (int) arg(args, 0, ctx);
                    double a = arg(args, 1, ctx), b = arg(args, 2, ctx);
                    double sum = 0;
                    for (int k = 0; k < n; k++) sum += randomInteger(a, b);
                    return sum;
                };
                case "random_integer" -> ctx -> randomInteger(arg(args, 0, ctx), arg(args, 1, ctx));
                // Unknown functions: pass the first argument through
                default -> ctx -> arg(args, 0, ctx);
            };
        }

        private static double arg(List<Expr> args, int index, Ctx ctx) {
            // A missing argument reads as 0.0, so max(3) = max(3, 0) = 3 and an unknown function
            // with no arguments returns 0.
            return index < args.size() ? args.get(index).eval(ctx) : 0.0;
        }

        /** The result lies in [low, high). */
        private static double randomBetween(double lo, double hi) {
            return lo + (hi - lo) * ThreadLocalRandom.current().nextDouble();
        }

        private static int randomInteger(double low, double high) {
            // Both bounds are floored and then ordered, giving an inclusive range: (1.7, 4.2)
            // picks from 1, 2, 3 or 4.
            int a = (int) Math.floor(low);
            int b = (int) Math.floor(high);
            int lo = Math.min(a, b), hi = Math.max(a, b);
            return lo == hi ? lo : ThreadLocalRandom.current().nextInt(lo, hi + 1);
        }

        // --- lexing helpers ---
        private double parseNumber() {
            // Consumes digits and dots greedily, so "1.2.3" fails Double.parseDouble and becomes
            // 0.0 instead of throwing; "1e3" reads the exponent and gives 1000.
            int start = i;
            while (i < s.length() && (isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            // exponent
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                while (i < s.length() && isDigit(s.charAt(i))) i++;
            }
            try {
                return Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }

        private String readIdent() {
            // The caller has already checked the first character with isIdentStart.
            int start = i;
            while (i < s.length() && isIdentPart(s.charAt(i))) i++;
            return s.substring(start, i);
        }

        private boolean match(String op) {
            // Does not skip whitespace; every caller runs skipWs before matching.
            if (s.startsWith(op, i)) {
                i += op.length();
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
            } else {
                // The only exception the parser throws on purpose; compile catches it.
                throw new IllegalArgumentException("expected " + c);
            }
        }

        private void skipWs() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        /**
         * Digits and '.' are excluded here so that "2.5" and ".5" are lexed as numbers.
         */
        private static boolean isIdentStart(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
        }

        private static boolean isIdentPart(char c) {
            // Allowing '.' lets namespaced names such as "query.health" read as a single
            // identifier.
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.';
        }
    }
}
