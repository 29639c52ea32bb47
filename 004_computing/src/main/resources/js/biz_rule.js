/*
 * The script library of business rules: loaded before every rule script (then the model's default
 * script libraries, then the rule). It gives rule scripts their functions on top of the objects the
 * engine hands them:
 *   __builtin__   the rule engine's built-in functions (kd.fi.bcm.computing.ScriptBuiltin)
 *   ctx           the run's context, when the caller gives one: ctx.E, ctx.FY, ctx.P ... the
 *                 members the rule runs for (a dimension's number or short number); the
 *                 functions below use the engine's context (the caller's or an empty one)
 *   Entity, E ... a dimension by number or short number; Entity.G01, E["!G01!E01"] its members
 *   outline       the model's member tree (searches, is* tests), when the caller passes it
 *
 * Member expressions are written "dim@member" (or "dim.member"), several joined by commas:
 * v('A@Cash,P@M_M01'). A scope is written "dim[member,member]" or built from members and other
 * scopes. Calculation formulas are texts "v('A@x')=v('A@y')+v('A@z')" (or "A@x=A@y+A@z") that the
 * cube works out for every cell of the scope.
 */

/* ---------------------------------------------------------------- helpers */

/** The run's context: the caller's ctx, or the engine's own when the caller gave none. */
function __ctx() {
    return __builtin__.getOutline().getComputingContext();
}

/** The Java class of x, null for a script value (text, number, array, object). */
function __javaClass(x) {
    if (x === null || x === undefined || typeof x !== 'object' || Array.isArray(x) || typeof x.getClass !== 'function') {
        return null;
    }
    return x.getClass();
}

/** Whether the Java class (or a class or interface it extends) has the name. */
function __classIs(c, name) {
    if (c === null || c === undefined) {
        return false;
    }
    if (String(c.getName()) === name) {
        return true;
    }
    var interfaces = c.getInterfaces();
    for (var i = 0; i < interfaces.length; i++) {
        if (__classIs(interfaces[i], name)) {
            return true;
        }
    }
    return __classIs(c.getSuperclass(), name);
}

function __isA(x, name) {
    return __classIs(__javaClass(x), name);
}

/** Whether x is a list: a script array or a Java array or list. */
function __isList(x) {
    if (Array.isArray(x)) {
        return true;
    }
    var c = __javaClass(x);
    return c !== null && (c.isArray() || __classIs(c, 'java.util.List'));
}

/** The values of the arguments from the index on, lists spread out (recursively). */
function __flat(args, from) {
    var out = [];
    function add(x) {
        if (__isList(x)) {
            var indexed = Array.isArray(x) || x.getClass().isArray();
            var n = indexed ? x.length : x.size();
            for (var i = 0; i < n; i++) {
                add(indexed ? x[i] : x.get(i));
            }
        } else if (x !== undefined) {
            out.push(x);
        }
    }
    for (var i = from || 0; i < args.length; i++) {
        add(args[i]);
    }
    return out;
}

/** A Java Object[] of the values. */
function __objects(values) {
    var a = __builtin__.createObjectArray(values.length);
    for (var i = 0; i < values.length; i++) {
        a[i] = values[i];
    }
    return a;
}

/** A member, dimension or text as the member text the engine takes: "dim@member", "dim" or the text. */
function __memberText(x) {
    if (x === null || x === undefined) {
        return null;
    }
    if (typeof x === 'string' || typeof x === 'number') {
        return String(x);
    }
    if (__isA(x, 'kd.fi.bcm.computing.ScriptMember')) {
        return x.getDimension().getNumber() + '@' + x.getNumber();
    }
    if (__isA(x, 'kd.fi.bcm.computing.ScriptDimension')) {
        return x.getNumber();
    }
    return String(x);
}

/** A Java String[] of the member texts of the values. */
function __strings(values) {
    var a = __builtin__.createStringArray(values.length);
    for (var i = 0; i < values.length; i++) {
        __builtin__.addString(a, i, __memberText(values[i]));
    }
    return a;
}

function __isScope(x) {
    return __javaClass(x) !== null && __builtin__.getScopeInfo(x) !== null;
}

/** The scope (resolved against the context) and the rest of the arguments. */
function __scopeAndRest(args) {
    var params = __builtin__.transParamsWithScope(__objects(__flat(args, 0)));
    var rest = [];
    for (var i = 1; i < params.length; i++) {
        rest.push(params[i]);
    }
    return {scope: params.length > 0 ? params[0] : __ctx().getRuntimeScope(null), rest: rest};
}

/* ---------------------------------------------------------------- scopes */

/**
 * A scope of the arguments: texts "dim[m1,m2]", members, scopes and lists of them; the members of
 * one dimension are joined. scope(Account["A01"], "P[M_M01,M_M02]").
 */
function scope() {
    return __builtin__.create(__objects(__flat(arguments, 0)));
}

/** Runs what follows in the scope (added to the context's) until endFix(). */
function fix() {
    __ctx().pushScope(scope.apply(null, arguments));
}

function endFix() {
    __ctx().popScope();
}

/** Rounds what follows to the decimals (none: the scenario's decimals of the currency) until endRound(). */
function round(precision) {
    __ctx().pushPrecision(precision === undefined || precision === null ? null : String(precision));
}

function endRound() {
    __ctx().popPrecision();
}

/** The context's scope with the scope given (dimensions it names win). */
function runtimeScope(s) {
    return __ctx().getRuntimeScope(s === undefined ? null : s);
}

/* ---------------------------------------------------------------- cells */

/**
 * The value of a cell: v('A@Cash') (the context gives the other dimensions; a dimension named
 * here wins over the context's) or v(scope); the default when the cell is empty (null when none
 * is given).
 */
function v(cell, defaultValue) {
    var def = defaultValue === undefined ? null : defaultValue;
    if (__isScope(cell)) {
        return __builtin__.eval(cell, def);
    }
    return __builtin__.evalOld(__ctx().getRuntimeScope(null), __memberText(cell), def);
}

/** Writes a value to a cell: save('A@Cash', 100) (the context gives the other dimensions) or save(scope, value). */
function save(cell, value) {
    if (__isScope(cell)) {
        __builtin__.save(cell, value);
    } else {
        __builtin__.save(String(__memberText(cell)), value);
    }
}

/**
 * Calculates formulas over a scope: runs([scope,] "v('A@x')=v('A@y')+v('A@z')", ...); every cell of
 * the scope (with the context's) that the formula reads or writes gets the left side's value. The
 * formulas of one call read the cube as it was before the call.
 */
function runs() {
    var p = __scopeAndRest(arguments);
    __builtin__.compute('fel', '', p.scope, __strings(p.rest));
}

/** Like runs(), each formula worked out after the one before it (and LastPeriod / LastYear members resolved). */
function runsSerial() {
    var p = __scopeAndRest(arguments);
    __builtin__.computeSerial('fel', '', p.scope, __strings(p.rest));
}

/** Aggregates members of a dimension over their hierarchy in the scope: agg(scope, Entity.G01, "Account@A00"). */
function agg() {
    var p = __scopeAndRest(arguments);
    __builtin__.agg(p.scope, __strings(p.rest));
}

/** The cells of a scope as a cell set (get, set, add, forEach, save); order 'ASC' or 'DESC' sorts them. */
function getCellSet(s, selectAll, order) {
    return __builtin__.getCellSet(runtimeScope(s), selectAll === true, order === undefined ? null : order);
}

/** Copies the data of another combination ("FY@FY2020,P@M_M12") into the context's, in the scope. */
function copy(source, s) {
    __builtin__.copy(source, s === undefined ? null : s);
}

/** Clears the context's data in the scope. */
function clear(s) {
    __builtin__.clear(s === undefined ? null : s);
}

/** Starts collecting calculations (runs) to send them to the cube together at endBatch(). */
function beginBatch() {
    __builtin__.beginBatch();
}

function endBatch() {
    __builtin__.endBatch();
}

/* ---------------------------------------------------------------- other rules and services */

/** Runs the model's enabled rule with the number in the scope. */
function runRule(s, ruleNumber) {
    __builtin__.runRule(s, ruleNumber);
}

/** Loads script libraries (common rules of the model) by number. */
function importScriptLib() {
    __builtin__.importScriptLib(__objects(__flat(arguments, 0)));
}

function translate(currency, specials) {
    __builtin__.translate(currency, specials === undefined ? null : specials);
}

function runConvert(s, srcCurrency, targetCurrency) {
    __builtin__.runConvert(s, srcCurrency, targetCurrency);
}

function runConsolidate(s, conditions) {
    __builtin__.runConsolidate(s, conditions || {});
}

/* ---------------------------------------------------------------- rates, investments, attributes */

function esp() {
    return __builtin__.esp(__objects(__flat(arguments, 0)));
}

function getRate() {
    return __builtin__.getRate(__objects(__flat(arguments, 0)));
}

function setRate() {
    __builtin__.setRate(__objects(__flat(arguments, 0)));
}

function inv(currency, type) {
    return __builtin__.inv(currency, type);
}

function getConAttr() {
    return __builtin__.getConAttr(__objects(__flat(arguments, 0)));
}

function getLastPeriod() {
    return __builtin__.getLastPeriod();
}

function getLastYearEnd() {
    return __builtin__.getLastYearEnd();
}

function getEntityLastPeriod(entity) {
    return __builtin__.getEntityLastPeriod(__memberText(entity));
}

function getAccountLastPeriod(account) {
    return __builtin__.getAccountLastPeriod(__memberText(account));
}

function getSpecialLastPeriod(entity, account) {
    return __builtin__.getSpecialLastPeriod(__memberText(entity), __memberText(account));
}

function shareJournal(entity) {
    return __builtin__.shareJournal(__memberText(entity));
}

function getOwnership() {
    return __builtin__.getOwnership(__objects(__flat(arguments, 0)));
}

function getOwnershipMap(parent, startEntity, endEntity) {
    return __builtin__.getOwnershipMap(parent, startEntity, endEntity);
}

function setOwnership() {
    __builtin__.setOwnership(__objects(__flat(arguments, 0)));
}

function delOwnership() {
    __builtin__.delOwnership(__objects(__flat(arguments, 0)));
}

function getInvestInfo(solution) {
    var rest = [];
    for (var i = 1; i < arguments.length; i++) {
        rest.push(arguments[i]);
    }
    return __builtin__.getInvestInfo(solution, __strings(__flat(rest, 0)));
}

/* ---------------------------------------------------------------- extension data models */

function getXDMSet() {
    return __builtin__.getXDMSet(__objects(__flat(arguments, 0)));
}

/** xRuns(XDM.model, [xdmScope,] "expression", ...): calculates the expressions over the model's rows. */
function xRuns() {
    var args = [];
    for (var i = 0; i < arguments.length; i++) {
        args.push(arguments[i]);
    }
    var withScope = __builtin__.checkXdmScope(__objects(args));
    var xdmScope = withScope ? args[1] : __builtin__.creatNewXdmScope();
    __builtin__.xRuns(args[0], xdmScope, __strings(__flat(args, withScope ? 2 : 1)));
}

function xSyn() {
    __builtin__.xSyn(__objects(__flat(arguments, 0)));
}

/* ---------------------------------------------------------------- cache, log and helpers */

function setCache(key, value) {
    __builtin__.setCache(key, value);
}

/** The cached value of the key, made by the function and cached when missing. */
function loadOrCache(key, loader) {
    return __builtin__.loadOrCache(key, loader);
}

function getFromCache(key) {
    return __builtin__.getFromCache(key);
}

/** A line for the rule's author while debugging (an array: its values, "[a, b]"). */
function debug(info) {
    __builtin__.debug(Array.isArray(info) ? __objects(info) : info);
}

/** A line for the rule's log (an array: its values, "[a, b]"). */
function log(info) {
    __builtin__.log(Array.isArray(info) ? __objects(info) : info);
}

function createScriptFactorList() {
    return __builtin__.createScriptFactorList();
}

function formatString(x) {
    return __builtin__.formatString(x);
}

function mergeScope(s, pageScope, expression) {
    return __builtin__.mergeScope(s, pageScope === undefined ? null : pageScope, expression);
}
