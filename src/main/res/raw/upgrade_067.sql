CREATE TABLE RadDiscountDefinition (RadDiscountDefinitionId INTEGER PRIMARY KEY)
go
