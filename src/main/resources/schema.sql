CREATE TABLE IF NOT EXISTS t_am_unassign_org_u (
    fid BIGINT NOT NULL PRIMARY KEY,
    faccountid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL
);
