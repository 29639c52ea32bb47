-- The model MA of the adjustment examples (load adjustments/model.sql first), its InternalCompany
-- mapped to the field the entry page writes it to (internalcompany, the dimension's number).
update t_bcm_dimension set ffieldmapped = 'internalcompany' where fid = 3107;
