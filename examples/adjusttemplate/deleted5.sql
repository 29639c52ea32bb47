-- D005 is deleted after the difference query ran
delete from t_bcm_rptadjustdata where fadjustid = 36005;
delete from t_bcm_rptadjust where fid = 36005;
