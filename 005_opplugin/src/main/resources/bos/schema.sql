-- The project's own entities read by 005_opplugin. Conventions: see kd.bos.orm.impl.EntityStore in
-- stubs.
-- the reports kept for a model (a model with reports can not be deleted)
create table if not exists t_bcm_reportentity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
