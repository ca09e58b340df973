-- The README example's rows in database trxengine: transactions, MPS classes and the table that
-- the sample program writes to. Run after DbInstaller.
-- Class 1: no limit; class 2: one at a time; class 9 has no row and is blocked.
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPLE', 'SAMPLE', 0, 1);
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPFWD', 'SAMPLE', 0, 1);
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPCONV', 'SAMPLE', 64, 1);
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPINIT', 'SAMPLE', 0, 1);
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPONE', 'SAMPLE', 0, 2);
INSERT INTO speedgtm.stagetable (transaction, program, spasize, class) VALUES ('SAMPBLK', 'SAMPLE', 0, 9);
INSERT INTO speedgtm.servertable (server, class, mps) VALUES ('TMHEIRLOOM', 1, -1);
INSERT INTO speedgtm.servertable (server, class, mps) VALUES ('TMHEIRLOOM', 2, 1);
CREATE TABLE speedgtm.samplelog (terminal varchar(8), text varchar(20));
