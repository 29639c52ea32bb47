// A9 batch, parallel and async work as callers hand it to the engine's batch helper: each job
// below reads the E01 cells of accounts from RM01's cube (FY2021 M_M01) through a rule engine.
var B = Packages.kd.fi.bcm.computing.util.BatchProcessHelper;
var accounts = java.util.Arrays.asList("A100", "A101", "A102", "A200", "A300", "A400", "A500");
var cell = function (account) {
    return engine.execute("v('A@" + account + "', 0)", jan);
};
var lines = [];
// in batches of at least 2 accounts on as many threads as the CPU scene allows (7 / 2 + 1 = 4)
lines.push("batchHandle " + B.batchHandle(accounts, 2, 2, function (batch) {
    var values = new java.util.ArrayList();
    for (var i = 0; i < batch.size(); i++) {
        values.add(batch.get(i) + "=" + cell(batch.get(i)));
    }
    return values;
}, 10, B.Scene.CPU));
// one task per account
lines.push("handle " + B.handle(java.util.Arrays.asList("A300", "A400"), function (a) { return a + "=" + cell(a); }, 10));
// three accounts a batch, on the caller's thread
var batches = [];
B.batchConsume(accounts, 3, function (batch) { batches.push(String(batch)); });
lines.push("batchConsume " + batches.join(" "));
// pages of 3 of 7 accounts
var pages = [];
B.pageConsume(accounts.size(), 3, function (page) { pages.push(page); });
lines.push("pageConsume " + pages.join(","));
// a task waited for, and one that runs in the background
var done = [];
B.handleSync(function () { done.push("sync " + cell("A500")); });
B.handleAsync(function () { done.push("async"); });
lines.push(done.join(", "));
// a batch threshold of 0 is refused
try {
    B.batchHandle(accounts, 0, function (batch) { return batch; }, 10, 2);
} catch (e) {
    lines.push("refused: " + (e.javaException ? e.javaException.getMessage() : e));
}
lines.join("\n")
