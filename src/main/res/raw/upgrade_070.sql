CREATE TABLE ReceiptItemRule (PosId INTEGER, ReceiptId INTEGER, ReceiptItemId INTEGER)
go
