ALTER TABLE GastroElement ADD COLUMN GastroElementOrdinal INTEGER DEFAULT 0
go
