-- Data of the report task examples: report templates BS and PL in the catalogs C01 and C02 (ids
-- above 2^31, as the host's ids are), a user's data-collection filter plans, the templates'
-- dimension settings and default page members, the mapping of RT's orgs and periods to the
-- general ledger's, and the ledger's balances.
insert into t_bcm_templatecatalog (fid, fnumber, fname, fmodelid) values (3000000101, 'C01', '财务报表', 81000);
insert into t_bcm_templatecatalog (fid, fnumber, fname, fmodelid) values (3000000102, 'C02', '附注', 81000);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (3000000201, 'BS', '资产负债表', 81000, 3000000101, 1);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (3000000202, 'PL', '利润表', 81000, 3000000101, 2);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (3000000203, 'NT', '附注表', 81000, 3000000102, 3);

-- filter plans: P1 names orgs and two templates and narrows them to catalog C01's; P2 names only
-- the catalog C02; P3 names nothing but an org
insert into t_bcm_datacollectplan (fid, fmodelid, fplanname, fmulentity, fmultemplate, fmulcatalog, fexecstatus, fcreatorid)
  values (3000000301, 81000, '东部报表', '[81203,81204]', '[3000000201,3000000203]', '[3000000101]', '[1]', 1);
insert into t_bcm_datacollectplan (fid, fmodelid, fplanname, fmulentity, fmultemplate, fmulcatalog, fexecstatus, fcreatorid)
  values (3000000302, 81000, '附注', '', '', '[3000000102]', '', 1);
insert into t_bcm_datacollectplan (fid, fmodelid, fplanname, fmulentity, fmultemplate, fmulcatalog, fexecstatus, fcreatorid)
  values (3000000303, 81000, '纽约', '[81204]', '', '', '', 1);

-- BS: the viewpoint Scenario Actual, the page dimensions Process (IRpt, RAdj) and Currency (CNY,
-- USD); E02 starts BS on USD, every org on RAdj; NT: the page dimensions Process and Currency
-- without default members; PL has no settings
insert into t_bcm_template_dimsetting (fid, fmodelid, ftemplateid) values (3000000401, 81000, 3000000201);
insert into t_bcm_template_dimsetting_view (fentryid, fid, fseq, fviewdimensionid, fviewmembid) values (3000000411, 3000000401, 1, 81105, 81462);
insert into t_bcm_template_dimsetting_page (fentryid, fid, fseq, fpagedimensionid) values (3000000421, 3000000401, 1, 81107);
insert into t_bcm_template_dimsetting_page (fentryid, fid, fseq, fpagedimensionid) values (3000000422, 3000000401, 2, 81106);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000431, 3000000421, 81482);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000432, 3000000421, 81483);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000433, 3000000422, 81472);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000434, 3000000422, 81473);
insert into t_bcm_template_dimsetting (fid, fmodelid, ftemplateid) values (3000000402, 81000, 3000000203);
insert into t_bcm_template_dimsetting_page (fentryid, fid, fseq, fpagedimensionid) values (3000000423, 3000000402, 1, 81107);
insert into t_bcm_template_dimsetting_page (fentryid, fid, fseq, fpagedimensionid) values (3000000424, 3000000402, 2, 81106);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000435, 3000000423, 81482);
insert into t_bcm_template_dimsetting_pagememb (fpkid, fid, fbasedataid) values (3000000436, 3000000424, 81472);
insert into t_bcm_pagedimsetting (fid, fmodelid, ftemplateid, forgid, fdimensionid, fmember) values (3000000441, 81000, 3000000201, 81204, 81106, 81473);
insert into t_bcm_pagedimsetting (fid, fmodelid, ftemplateid, forgid, fdimensionid, fmember) values (3000000442, 81000, 3000000201, 0, 81107, 81483);

-- the general ledger names E02 "NY01" and the quarter Q_Q1 its months 1 to 3
insert into t_bcm_membermapentity (fid, fmodelid, fbcmdimid, fbcmmember, fassttype, fasstmember) values (3000000501, 81000, 81101, 'E02', 'org', 'NY01');
insert into t_bcm_membermapentity (fid, fmodelid, fbcmdimid, fbcmmember, fassttype, fasstmember) values (3000000502, 81000, 81104, 'Q_Q1', 'period', '1,3');
insert into t_gl_acctbalance (fid, forg, ffy, fperiod, faccount, fcurrency, fbeginbalance, fdebit, fcredit, fendbalance) values (3000000601, 'E01', 2024, 1, '1001', 'CNY', 500, 200, 50, 650);
insert into t_gl_acctbalance (fid, forg, ffy, fperiod, faccount, fcurrency, fbeginbalance, fdebit, fcredit, fendbalance) values (3000000602, 'E01', 2024, 2, '1001', 'CNY', 650, 100, 30, 720);
insert into t_gl_acctbalance (fid, forg, ffy, fperiod, faccount, fcurrency, fbeginbalance, fdebit, fcredit, fendbalance) values (3000000603, 'E01', 2024, 3, '1001', 'CNY', 720, 80, 0, 800);
insert into t_gl_acctbalance (fid, forg, ffy, fperiod, faccount, fcurrency, fbeginbalance, fdebit, fcredit, fendbalance) values (3000000604, 'NY01', 2024, 1, '1001', 'USD', 90, 10, 0, 100);
