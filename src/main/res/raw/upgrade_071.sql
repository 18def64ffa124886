CREATE TABLE ReceiptPaymentBon (PosId INTEGER, ReceiptId INTEGER)
go
