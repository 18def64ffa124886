CREATE TABLE ReceiptPointsParam (PosId INTEGER, ReceiptId INTEGER)
go
