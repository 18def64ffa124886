CREATE TABLE CustomerCardFormat (CustomerCardFormatId INTEGER PRIMARY KEY, Name VARCHAR(50))
go
